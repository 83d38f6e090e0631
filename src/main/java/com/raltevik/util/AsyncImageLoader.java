package com.raltevik.util;

/**
 * Image loader held by the car model list. The rows load their pictures themselves.
 */
public class AsyncImageLoader {

}
