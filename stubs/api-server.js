// Stand-in for the app's server (the real one can't be had): answers every call the app makes,
// computed from the seed data in api-data.json and from what the app sent; state in memory.
// Node's own modules only. Listens on 127.0.0.1:80; start it with `node stubs/api-server.js`.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'api-data.json'), 'utf8'));
const carModelImage = fs.readFileSync(path.join(__dirname, 'carModel.jpg'));
const users = [];
const heads = new Map();
const records = [];

const factoryOf = (m) => seed.factories.find((f) => String(f.id) === m.factoryId);
const carModelById = (id) => seed.carModels.find((m) => m.id === String(id));
const cityById = (id) => seed.cities.find((c) => c.id === String(id));
const userById = (id) => users.find((u) => String(u.id) === String(id));

function pad(n) {
  return String(n).padStart(2, '0');
}

function formatDate(d) {
  return `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ` +
    `${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
}

function userAnswer(u) {
  const { id, name, headUrl, phoneNum, password, local, createTime, status } = u;
  return { code: 0, data: { id, name, headUrl, phoneNum, password, local, createTime, status } };
}

function carModelsOfBrand(brandId) {
  return seed.factories.filter((f) => f.brandId === brandId).map((f) => ({
    id: f.id,
    name: f.name,
    carModels: seed.carModels.filter((m) => m.factoryId === String(f.id)).map((m) => ({
      id: m.id, name: m.name, brandId: f.brandId, factoryId: m.factoryId, cartype: m.cartype,
      type: m.type, imgurl1: `carModelImg/${m.id}.jpg`, imgurl2: '', isImportant: '0',
      isOffProduction: '0',
    })),
  }));
}

// Parses a multipart/form-data body into text fields and file parts (as Buffers).
function parseMultipart(body, contentType) {
  const match = /boundary=(?:"([^"]+)"|([^;]+))/.exec(contentType);
  const fields = {};
  if (!match) return fields;
  const delimiter = Buffer.from('--' + (match[1] || match[2]));
  let start = body.indexOf(delimiter);
  while (start !== -1) {
    const partStart = start + delimiter.length;
    if (body.slice(partStart, partStart + 2).toString() === '--') break;
    const next = body.indexOf(delimiter, partStart);
    if (next === -1) break;
    const part = body.slice(partStart + 2, next - 2);
    const headerEnd = part.indexOf('\r\n\r\n');
    const headers = part.slice(0, headerEnd).toString('utf8');
    const content = part.slice(headerEnd + 4);
    const name = /name="([^"]*)"/.exec(headers);
    if (name) fields[name[1]] = /filename="/.test(headers) ? content : content.toString('utf8');
    start = next;
  }
  return fields;
}

function register(fields, host) {
  const required = ['userHeadFile', 'u', 's', 'c', 'cm', 'pn'];
  const missing = required.find((k) => fields[k] === undefined || fields[k].length === 0);
  if (missing) return { code: 1, message: `缺少参数 ${missing}` };
  if (!cityById(fields.c)) return { code: 1, message: '城市不存在' };
  if (!carModelById(fields.cm)) return { code: 1, message: '车型不存在' };
  if (users.some((u) => u.phoneNum === fields.pn)) return { code: 2, message: '该手机号已注册' };
  const id = users.length + 1;
  heads.set(id, fields.userHeadFile);
  const user = {
    id, name: fields.u, password: fields.s, phoneNum: fields.pn, local: fields.c,
    carModelId: fields.cm, headUrl: `http://${host}/V2/userHead/${id}.jpg`,
    createTime: formatDate(new Date()), status: '1',
  };
  users.push(user);
  return userAnswer(user);
}

function login(fields) {
  const user = users.find((u) => u.phoneNum === fields.pn && u.password === fields.s);
  return user ? userAnswer(user) : { code: 1, message: '手机号或密码错误' };
}

function saveRaceRecords(fields) {
  if (!userById(fields.userId)) return null;
  let list;
  try {
    list = JSON.parse(fields.records);
  } catch (e) {
    return null;
  }
  if (!Array.isArray(list)) return null;
  for (const r of list) {
    records.push({
      seq: records.length, userId: String(fields.userId), userName: fields.userName,
      cityId: fields.cityId, carModelId: String(fields.carModelId),
      carModelName: fields.carModelName, type: Number(fields.type), spend: Number(r.spend),
      date: r.date,
    });
  }
  return { code: 0 };
}

// Best time of each user on each car model for one type, fastest first.
function bestTimes(type) {
  const best = new Map();
  for (const r of records.filter((x) => x.type === type)) {
    const key = `${r.userId}/${r.carModelId}`;
    if (!best.has(key) || r.spend < best.get(key).spend) best.set(key, r);
  }
  return [...best.values()].sort((a, b) => a.spend - b.spend || a.seq - b.seq);
}

function ranking(type) {
  return bestTimes(type).slice(0, 20).map((r) => ({
    userName: r.userName, cityName: (cityById(r.cityId) || { name: '' }).name,
    carModel: r.carModelId, carModelName: r.carModelName, spend: r.spend,
  }));
}

function recordGroup(user, carModelId) {
  const own = records.filter((r) => r.userId === String(user.id) && r.carModelId === carModelId)
    .sort((a, b) => b.date.localeCompare(a.date) || b.seq - a.seq);
  const type = own.some((r) => r.type === 100) ? 100 : 50;
  const model = carModelById(carModelId);
  const row = {
    carModel: { id: carModelId, name: model ? model.name : (own[0] || {}).carModelName },
    type, spend: null, ranking: null, rankingPercent: null,
  };
  const mine = own.filter((r) => r.type === type);
  if (mine.length > 0) {
    row.spend = Math.min(...mine.map((r) => r.spend));
    const others = bestTimes(type)
      .filter((r) => r.carModelId === carModelId && r.userId !== String(user.id));
    row.ranking = 1 + others.filter((r) => r.spend < row.spend).length;
    const beaten = others.filter((r) => r.spend > row.spend).length;
    row.rankingPercent = others.length === 0 ? 100 : Math.round((100 * beaten) / others.length);
  }
  const rows = own.map((r) => {
    const [, month, date, hours, minutes] = /^\d+-(\d+)-(\d+) (\d+):(\d+)/.exec(r.date).map(Number);
    return { carModel: carModelId, type: r.type, spend: r.spend,
      createTime: { month: month - 1, date, hours, minutes } };
  });
  return [row, ...rows];
}

function personRecords(user) {
  const main = recordGroup(user, user.carModelId);
  const otherIds = [...new Set(records.filter((r) => r.userId === String(user.id))
    .map((r) => r.carModelId))].filter((id) => id !== user.carModelId);
  return { main, other: otherIds.flatMap((id) => recordGroup(user, id)) };
}

function route(req, url, body) {
  const q = url.searchParams;
  const p = url.pathname;
  const form = () => Object.fromEntries(new URLSearchParams(body.toString('utf8')));
  if (req.method === 'GET' && p === '/V2/brands') return [200, seed.brands];
  if (req.method === 'GET' && p === '/V2/cities') return [200, seed.cities];
  if (req.method === 'GET' && p === '/V2/carModels') return [200, carModelsOfBrand(q.get('brandId'))];
  if (req.method === 'GET' && p === '/V2/ranking') return [200, ranking(Number(q.get('type')))];
  let m = /^\/carModelImg\/([^/]+)\.jpg$/.exec(p);
  if (req.method === 'GET' && m) return carModelById(m[1]) ? [200, carModelImage] : [404];
  m = /^\/V2\/userHead\/(\d+)\.jpg$/.exec(p);
  if (req.method === 'GET' && m) return heads.has(Number(m[1])) ? [200, heads.get(Number(m[1]))] : [404];
  if (req.method === 'GET' && p === '/V2/personalCarModel') {
    const user = userById(q.get('userId'));
    return user ? [200, { id: Number(user.carModelId), name: carModelById(user.carModelId).name }] : [404];
  }
  if (req.method === 'GET' && p === '/V2/personRecords') {
    const user = userById(q.get('userId'));
    return user ? [200, personRecords(user)] : [404];
  }
  if (req.method === 'POST' && p === '/V2/register') {
    return [200, register(parseMultipart(body, req.headers['content-type'] || ''), req.headers.host)];
  }
  if (req.method === 'POST' && p === '/V2/login') return [200, login(form())];
  if (req.method === 'POST' && p === '/V2/saveRaceRecords') {
    const answer = saveRaceRecords(form());
    return answer ? [200, answer] : [400];
  }
  return [404];
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const [status, answer] = route(req, new URL(req.url, 'http://localhost'), Buffer.concat(chunks));
    if (Buffer.isBuffer(answer)) {
      res.writeHead(status, { 'Content-Type': 'image/jpeg', 'Content-Length': answer.length });
      res.end(answer);
    } else {
      const text = JSON.stringify(answer === undefined ? { message: 'not found' } : answer);
      res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
      res.end(text);
    }
  });
});

server.listen(80, '127.0.0.1', () => console.log('api stand-in listening on 127.0.0.1:80'));
