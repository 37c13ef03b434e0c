// Stands in for the maker's Parse backend: the real parse-server on a local PostgreSQL, LiveQuery on the same port.
const { ParseServer } = require('parse-server');
const cloud = require('./cloud');

const APP_ID = 'urbanhello';
const CLIENT_KEY = 'urbanhello-client';
const MASTER_KEY = 'urbanhello-master';
const PORT = 1337;
const SERVER_URL = `http://127.0.0.1:${PORT}/parse`;
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse';

// Mail only goes to the log.
const mailer = { sendMail: ({ to, subject, text }) => console.log(`mail to ${to}: ${subject}\n${text}`) };

ParseServer.startApp({
  appId: APP_ID,
  clientKey: CLIENT_KEY,
  masterKey: MASTER_KEY,
  serverURL: SERVER_URL,
  publicServerURL: SERVER_URL,
  appName: 'urbanhello',
  databaseURI: DATABASE_URI,
  filesAdapter: '@parse/fs-files-adapter', // stores under ./files of the working directory
  emailAdapter: mailer,
  verifyUserEmails: false,
  allowClientClassCreation: true,
  cloud: () => cloud(mailer),
  liveQuery: { classNames: ['Remi'] },
  startLiveQueryServer: true,
  mountPath: '/parse',
  host: '127.0.0.1',
  port: PORT,
}).then(async () => {
  // PostgreSQL stores a null only in an existing column: alarms and naps clear their face with a null from the start.
  for (const c of ['Event', 'Nap']) await new Parse.Schema(c).addPointer('face', 'Face').save();
  console.log(`parse-server at ${SERVER_URL}`);
}, e => { console.error(e); process.exit(1); });
