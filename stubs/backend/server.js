// The app's backend on this machine: parse-server on PostgreSQL, plus the translation API
// stand-in (translate.js) in the same process. Started by start.sh.
const http = require('http');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter'); // ships with parse-server
const translate = require('./translate');
const config = require('./config.json');

const port = Number(process.env.PARSE_PORT);
ParseServer.startApp({
  port, host: '127.0.0.1', mountPath: '/parse',
  appId: process.env.PARSE_APP_ID,
  masterKey: process.env.PARSE_MASTER_KEY, // accepted from loopback only
  serverURL: `http://127.0.0.1:${port}/parse`,
  databaseURI: process.env.PARSE_DATABASE_URI,
  filesAdapter: new FSFilesAdapter(),
  cloud: path.join(__dirname, 'cloud.js'), directAccess: false,
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  logsFolder: null, logLevel: 'warn', verifyServerUrl: false,
}).then(() => console.log(`parse-server ready on ${port}`))
  .catch((e) => { console.error('parse-server start failed', e); process.exit(1); });

// The keys the stand-in accepts are the ones the app's config hands out
const keys = Object.keys(config).filter((k) => k.startsWith('translation_key')).map((k) => config[k]);
http.createServer(translate(keys)).listen(Number(process.env.TRANSLATE_PORT), '127.0.0.1');
process.on('SIGTERM', () => process.exit(0));
