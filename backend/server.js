'use strict';
// The app's Parse backend, run here: real parse-server on PostgreSQL + PostGIS, HTTPS and
// LiveQuery (wss) on one port, files on disk (data/files), mails to a folder (data/mail),
// the schema of every class the app uses and the currency rows (schema.js). Started by
// start-all.sh, which makes the certificates and the database first.
const fs = require('fs');
const path = require('path');
const https = require('https');

const env = (k, d) => process.env[k] || d;
const STATE = path.resolve(env('STATE_DIR', path.join(__dirname, '..', 'data')));
// Before parse-server loads: its logger opens ./logs at once, and @parse/fs-files-adapter
// stores under ./files, both relative to the working directory.
fs.mkdirSync(STATE, { recursive: true });
process.chdir(STATE);
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(STATE, 'logs');

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { ensureSchema } = require('./schema');

const PORT = Number(env('PARSE_PORT', '28443'));
const HOST = env('PARSE_HOST', '127.0.0.1');
const APP_ID = env('PARSE_APP_ID', 'costsplit-app');
const CLIENT_KEY = env('PARSE_CLIENT_KEY', 'costsplit-client-key'); // the app's api_live.master_key
const MASTER_KEY = env('PARSE_MASTER_KEY', 'costsplit-master-key');
const DATABASE_URI = env('DATABASE_URI', 'postgres://parse:parsepw@127.0.0.1:55432/parse');
const PUBLIC_URL = env('PARSE_PUBLIC_URL', `https://localhost:${PORT}/parse`);
const TLS = path.join(STATE, 'tls');
const LIVE_CLASSES = ['groups', 'group_members', 'payments', '_User'];

const config = {
  databaseURI: DATABASE_URI,
  appId: APP_ID,
  clientKey: CLIENT_KEY, // a request with another key gets 403 {"error":"unauthorized"}
  masterKey: MASTER_KEY,
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL: PUBLIC_URL, // parse-server may call itself: NODE_EXTRA_CA_CERTS trusts our CA
  publicServerURL: PUBLIC_URL, // base of the links in the mails
  appName: 'CostSplit',
  verifyUserEmails: true,
  preventLoginWithUnverifiedEmail: false, // the app logs in, then checks emailVerified itself
  emailVerifyTokenValidityDuration: 24 * 3600,
  emailAdapter: { module: path.join(__dirname, 'mail-adapter.js'), options: { dir: path.join(STATE, 'mail') } },
  filesAdapter: new FSFilesAdapter(),
  // parse-server 9 defaults differ from the parse.com behaviour the app was written for:
  allowClientClassCreation: true,
  enforcePrivateUsers: false, // members must read each other
  protectedFields: { _User: { '*': [] } }, // the app looks users up by email, even before login
  protectedFieldsOwnerExempt: false, // else parse-server merges the default (email hidden) back in
  enableSanitizedErrorResponse: false,
  liveQuery: { classNames: LIVE_CLASSES },
  logsFolder: path.join(STATE, 'logs'),
  logLevel: env('PARSE_LOG_LEVEL', 'warn'),
};

async function main() {
  const api = new ParseServer(config);
  await api.start();
  const app = express();
  // /parse/health says 503 until the schema and the currency rows exist (ensureSchema goes through HTTP).
  let ready = false;
  app.use('/parse/health', (req, res, next) => (ready ? next() : res.status(503).json({ status: 'initializing' })));
  app.use('/parse', api.app);
  const server = https.createServer({
    key: fs.readFileSync(path.join(TLS, 'server.key')),
    cert: fs.readFileSync(path.join(TLS, 'server-chain.crt')),
  }, app);
  await new Promise((resolve, reject) => server.once('error', reject).listen(PORT, HOST, resolve));
  // WebSocket upgrades on any path of this server (wss://localhost:PORT/parse/ included).
  await ParseServer.createLiveQueryServer(server, { appId: APP_ID, masterKey: MASTER_KEY, serverURL: PUBLIC_URL }, config);
  const done = await ensureSchema(global.Parse);
  ready = true;
  console.log(`parse-server ${require('parse-server/package.json').version} ready at ${PUBLIC_URL}`,
    `app ${APP_ID}; live query: ${LIVE_CLASSES.join(',')}; classes: ${done.classes.join(',')}; currencies: ${done.currencies}`);
  const stop = () => {
    server.close(() => process.exit(0));
    setTimeout(() => process.exit(0), 2000); // open LiveQuery sockets would hold close() up
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

main().catch(err => {
  console.error('parse-server failed to start:', err);
  process.exit(1);
});
