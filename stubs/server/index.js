// Local backend replacement for the app's hosted Parse server: parse-server on the throwaway
// PostgreSQL cluster that start.sh runs, with the app's cloud code (cloud/main.js). Rows of
// seed.json ("name" fields) are loaded into Feeling, Note and RedFlagKeyword when they are empty.
const path = require('path');
const { ParseServer } = require('parse-server');
const seed = require('./seed.json');

const options = {
  appId: 'YOUR_PARSE_APP_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'airapp-local-master-key',
  databaseURI: 'postgres://postgres@127.0.0.1:5433/airapp',
  cloud: path.join(__dirname, 'cloud/main.js'),
  serverURL: 'http://127.0.0.1:1337/parse',
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  logsFolder: '/tmp/airapp-backend/logs',
  // The app's SDK creates its classes by saving to them.
  allowClientClassCreation: true,
  // Users stay publicly readable, so a post's include("user") keeps its author.
  enforcePrivateUsers: false
};

// Post fields the app's feed and search queries name before any row may have set them: on
// PostgreSQL a query on a missing column matches nothing, even inside an $or or a $ne.
const POST_FIELDS = { isHidden: 'Boolean', hashtags: 'Array', hashnotes: 'Array' };

async function addPostFields() {
  const schema = new Parse.Schema('Post');
  const existing = await schema.get().then(found => found.fields, () => null);
  const missing = Object.keys(POST_FIELDS).filter(name => !existing || !existing[name]);
  missing.forEach(name => schema.addField(name, POST_FIELDS[name]));
  if (!existing) {
    await schema.save();
  } else if (missing.length > 0) {
    await schema.update();
  }
}

async function loadSeed() {
  for (const className of Object.keys(seed)) {
    if (!(await new Parse.Query(className).first({ useMasterKey: true }))) {
      const rows = seed[className].map(name => new Parse.Object(className, { name }));
      await Parse.Object.saveAll(rows, { useMasterKey: true });
    }
  }
}

// The seed is loaded before the server listens, so /health answers only once it is there.
async function main() {
  const server = new ParseServer(options);
  await server.start();
  // Building the app routes Parse calls made here straight to the server (directAccess).
  server.app;
  await addPostFields();
  await loadSeed();
  await server.startApp(options);
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
