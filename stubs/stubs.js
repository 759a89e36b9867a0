'use strict';
// Stand-ins for the servers the app reaches by hard-coded host names, in one node process.
// A test JVM reaches them through -Djdk.net.hosts.file=data/hosts and trusts data/tls/ca.crt
// (backend/start-all.sh makes both and starts this file; data/ is STATE_DIR).
//
// 127.0.0.2:443 app.example: stands in for the app maker's config API.
//   GET  /api.json            the app's config (AppResponse): data/api-override.json when that file
//                             exists (read at every request: write it to show e.g. maintenance
//                             without a restart, delete it to go back), else $API_JSON, else
//                             stubs/fixtures/api.json.
//   POST /apiv1/api/payment   {"group_id":["id",...]} -> {"results":[old payments of those groups]}
//                             from stubs/fixtures/payments.json ($PAYMENTS_JSON) plus the rows of
//                             every data/old-payments/*.json ({"results":[...]}, one file per test);
//                             each request is recorded as data/api/payment-*.json.
// 127.0.0.4:443 fcm.googleapis.com: stands in for FCM's legacy HTTP API.
//   POST /fcm/send            needs "Authorization: key=<any>" (else 401); each message is recorded
//                             as data/fcm/fcm-*.json; answers as FCM does (multicast_id, results).
// 127.0.0.3:443 bucket.spaces.example: stands in for the S3-compatible photo store (path style,
//   e.g. /costsplit/app/groups/<id>/<file>). PUT stores data/s3/<path> (aws-chunked SigV4 streaming
//   bodies decoded; ETag = MD5 of the body; headers kept in data/s3-meta/<path>.json), GET/HEAD
//   serve it, DELETE -> 204. Any access key is taken, no signature is checked (the app sends the
//   credentials it has). Multipart uploads (files over 5 MB) are not served.
// Every request is also appended to data/requests.jsonl.
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');

const STATE = path.resolve(process.env.STATE_DIR || path.join(__dirname, '..', 'data'));
const API_JSON = process.env.API_JSON || path.join(__dirname, 'fixtures', 'api.json');
const PAYMENTS_JSON = process.env.PAYMENTS_JSON || path.join(__dirname, 'fixtures', 'payments.json');
// TransferUtility.upload() starts before the app sets its listener: answer a PUT a bit later so
// that COMPLETED reaches the listener, as it would over a real network.
const PUT_DELAY_MS = Number(process.env.S3_PUT_DELAY_MS || 100);
const DIR = name => path.join(STATE, name);
['api', 'fcm', 's3', 's3-meta', 'old-payments'].forEach(d => fs.mkdirSync(DIR(d), { recursive: true }));
const TLS = { key: fs.readFileSync(DIR('tls/server.key')), cert: fs.readFileSync(DIR('tls/server-chain.crt')) };

const readBody = req => new Promise((resolve, reject) => {
  const parts = [];
  req.on('data', c => parts.push(c)).on('end', () => resolve(Buffer.concat(parts))).on('error', reject);
});
const send = (res, status, body, headers = {}) => {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8', 'Content-Length': buf.length, ...headers });
  res.end(buf);
};
let seq = 0;
const record = (dir, prefix, obj) => { // write, then rename: a reader never sees half a file
  const name = `${prefix}-${Date.now()}-${String(++seq).padStart(4, '0')}.json`;
  fs.writeFileSync(path.join(DIR(dir), `.${name}.tmp`), JSON.stringify(obj, null, 2));
  fs.renameSync(path.join(DIR(dir), `.${name}.tmp`), path.join(DIR(dir), name));
  return name;
};
const readJson = file => JSON.parse(fs.readFileSync(file, 'utf8'));

// ---------- config API (app.example) ----------
async function api(req, res, body) {
  const p = req.url.split('?')[0];
  if (req.method === 'GET' && p === '/api.json') {
    const override = DIR('api-override.json');
    return send(res, 200, fs.readFileSync(fs.existsSync(override) ? override : API_JSON));
  }
  if (req.method === 'POST' && p === '/apiv1/api/payment') {
    let asked;
    try { asked = JSON.parse(body.toString('utf8')); } catch (e) { return send(res, 400, { error: 'invalid JSON' }); }
    record('api', 'payment', { receivedAt: new Date().toISOString(), contentType: req.headers['content-type'], body: asked });
    const ids = new Set((Array.isArray(asked.group_id) ? asked.group_id : []).map(String));
    const files = [PAYMENTS_JSON, ...fs.readdirSync(DIR('old-payments')).filter(f => f.endsWith('.json'))
      .map(f => path.join(DIR('old-payments'), f))];
    const rows = files.flatMap(f => readJson(f).results || []);
    return send(res, 200, { results: rows.filter(r => ids.has(String(r.group_id))) });
  }
  return send(res, 404, { error: 'not found' });
}

// ---------- FCM legacy HTTP (fcm.googleapis.com) ----------
async function fcm(req, res, body) {
  if (req.method !== 'POST' || req.url.split('?')[0] !== '/fcm/send') return send(res, 404, { error: 'not found' });
  const auth = req.headers.authorization || '';
  if (!/^key=./.test(auth)) return send(res, 401, '<HTML><TITLE>Unauthorized</TITLE></HTML>', { 'Content-Type': 'text/html' });
  let message;
  try { message = JSON.parse(body.toString('utf8')); } catch (e) {
    return send(res, 400, 'JSON_PARSING_ERROR: ' + e.message, { 'Content-Type': 'text/plain' });
  }
  const ids = Array.isArray(message.registration_ids) ? message.registration_ids : message.to ? [message.to] : [];
  if (ids.length === 0) return send(res, 400, 'Missing "registration_ids" or "to"', { 'Content-Type': 'text/plain' });
  const name = record('fcm', 'fcm', { receivedAt: new Date().toISOString(), authorization: auth, message });
  send(res, 200, {
    multicast_id: Date.now(), success: ids.length, failure: 0, canonical_ids: 0,
    results: ids.map((_, i) => ({ message_id: `0:${Date.now()}%${name.slice(4, -5)}-${i}` })),
  });
}

// ---------- S3 (bucket.spaces.example) ----------
/** aws-chunked: "<hex>;chunk-signature=<sig>\r\n<data>\r\n" ... "0;chunk-signature=<sig>\r\n\r\n" */
function decodeAwsChunked(buf) {
  const out = [];
  for (let i = 0; ;) {
    const eol = buf.indexOf('\r\n', i);
    const size = eol < 0 ? NaN : parseInt(buf.toString('latin1', i, eol).split(';')[0], 16);
    if (Number.isNaN(size) || eol + 2 + size > buf.length) throw new Error('bad aws-chunked body at ' + i);
    out.push(buf.subarray(eol + 2, eol + 2 + size));
    i = eol + 2 + size + 2;
    if (size === 0) return Buffer.concat(out);
  }
}
const s3Error = (res, status, code, message) => send(res, status,
  `<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>${code}</Code><Message>${message}</Message></Error>`,
  { 'Content-Type': 'application/xml' });

async function s3(req, res, body) {
  const [rawPath, query] = req.url.split('?');
  if (rawPath === '/' && (req.method === 'GET' || req.method === 'HEAD')) return send(res, 200, 'S3 stand-in', { 'Content-Type': 'text/plain' });
  const key = path.posix.normalize(decodeURIComponent(rawPath)).replace(/^\/+/, '');
  if (!key || key.endsWith('/')) return s3Error(res, 400, 'InvalidRequest', 'object key required');
  if (query && /(^|&)(uploads|uploadId)/.test(query)) return s3Error(res, 501, 'NotImplemented', 'multipart upload is not served');
  const file = path.join(DIR('s3'), key);
  const metaFile = path.join(DIR('s3-meta'), key + '.json');
  const h = req.headers;
  if (req.method === 'PUT') {
    const data = /^STREAMING-/.test(h['x-amz-content-sha256'] || '') ? decodeAwsChunked(body) : body;
    const etag = `"${crypto.createHash('md5').update(data).digest('hex')}"`;
    const meta = { 'content-type': h['content-type'] || 'application/octet-stream', etag, 'last-modified': new Date().toUTCString() };
    Object.keys(h).filter(k => k.startsWith('x-amz-meta-') || k === 'x-amz-acl').forEach(k => { meta[k] = h[k]; });
    for (const [f, content] of [[file, data], [metaFile, JSON.stringify(meta)]]) {
      fs.mkdirSync(path.dirname(f), { recursive: true });
      fs.writeFileSync(f + '.tmp', content);
      fs.renameSync(f + '.tmp', f);
    }
    await new Promise(r => setTimeout(r, PUT_DELAY_MS));
    return send(res, 200, '', { ETag: etag, 'x-amz-request-id': String(++seq) });
  }
  if (req.method === 'GET' || req.method === 'HEAD') {
    if (!fs.existsSync(file)) return s3Error(res, 404, 'NoSuchKey', 'The specified key does not exist.');
    const meta = fs.existsSync(metaFile) ? readJson(metaFile) : {};
    const data = fs.readFileSync(file);
    const headers = { 'Content-Type': meta['content-type'] || 'application/octet-stream', 'Content-Length': data.length };
    if (meta.etag) Object.assign(headers, { ETag: meta.etag, 'Last-Modified': meta['last-modified'] });
    Object.keys(meta).filter(k => k.startsWith('x-amz-meta-')).forEach(k => { headers[k] = meta[k]; });
    res.writeHead(200, headers);
    return res.end(req.method === 'HEAD' ? undefined : data);
  }
  if (req.method === 'DELETE') {
    fs.rmSync(file, { force: true });
    fs.rmSync(metaFile, { force: true });
    return send(res, 204, '');
  }
  return s3Error(res, 405, 'MethodNotAllowed', req.method + ' is not served');
}

// ---------- servers ----------
function listen(name, handler, host) {
  const server = https.createServer(TLS, async (req, res) => {
    const t = new Date().toISOString();
    try {
      const body = await readBody(req);
      fs.appendFileSync(DIR('requests.jsonl'), JSON.stringify({ t, host: name, method: req.method, url: req.url, length: body.length }) + '\n');
      await handler(req, res, body);
    } catch (err) {
      console.error(t, name, req.method, req.url, err);
      if (!res.headersSent) send(res, 500, { error: String(err) });
    }
  });
  return new Promise((resolve, reject) => server.once('error', reject).listen(443, host, () => resolve(server)));
}

async function main() {
  const servers = [
    await listen('app.example', api, '127.0.0.2'),
    await listen('bucket.spaces.example', s3, '127.0.0.3'),
    await listen('fcm.googleapis.com', fcm, '127.0.0.4'),
  ];
  console.log(new Date().toISOString(), 'stubs ready: app.example 127.0.0.2, bucket.spaces.example 127.0.0.3, fcm.googleapis.com 127.0.0.4 (:443)');
  const stop = () => { servers.forEach(s => s.close()); process.exit(0); };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

main().catch(err => {
  console.error('stubs failed to start:', err);
  process.exit(1);
});
