// One node process for every https 443 / http 80 host, chosen by the Host header: parse-server
// (api.parse.com/1), backend.js and the stand-ins. Writes .run/ready once Parse is seeded and the
// seeded XMPP accounts exist (./start waits for it).
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const crypto = require('crypto');
const express = require('express');
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(__dirname, '.run', 'logs'); // read when parse-server loads
const { ParseServer } = require('parse-server');
const png = require('./png');

const RUN = path.join(__dirname, '.run');
const PG_PORT = process.env.STUBS_PG_PORT || 54329;
const APP_ID = 'YOUR_PARSE_APPLICATION_ID', CLIENT_KEY = 'YOUR_PARSE_CLIENT_KEY', MASTER_KEY = 'stubs-master-key';
const PARSE_URL = 'http://127.0.0.1:1337/1';
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));

const places = require('./places')(seed);
const graph = require('./graph')(seed);
const signin = require('./signin')(seed);
const backend = require('./backend')(seed, RUN, places, graph, signin);

// Through parse-server's REST API with the master key; each object is made only when missing.
async function rest(method, p, body) {
    const res = await fetch(PARSE_URL + p, { method, body: body && JSON.stringify(body),
        headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': 'application/json' } });
    const json = await res.json();
    if (!res.ok) throw new Error(method + ' ' + p + ': ' + JSON.stringify(json));
    return json;
}
async function ensure(cls, where, fields) {
    const found = await rest('GET', '/classes/' + cls + '?limit=1&where=' + encodeURIComponent(JSON.stringify(where)));
    return found.results[0] || Object.assign(await rest('POST', '/classes/' + cls, Object.assign({}, where, fields)), where);
}
const pointer = (className, o) => ({ __type: 'Pointer', className, objectId: o.objectId });

async function seedParse() {
    const s = seed.parse, users = {}, posts = {};
    for (const u of s.users) {
        const app = u.app && backend.state.users[u.app];
        const name = app ? app.name : u.name;
        const fields = { password: app ? app.password : crypto.randomBytes(12).toString('hex'), name, name_lowercase: name.toLowerCase() };
        ['place_id', 'image', 'ym_username'].forEach(k => { if (u[k]) fields[k] = u[k]; });
        if (app && app.email) fields.email = app.email;
        users[u.username] = await ensure('_User', { username: u.username }, fields);
    }
    for (const p of s.posts) {
        const { key, ...fields } = p;
        posts[key] = await ensure('Post', { username: p.username, message: p.message }, fields);
    }
    for (const l of s.likes) {
        const post = posts[l.post];
        const id = String(new Date(post.createdAt).getTime()).padStart(13, '0') + '_' + post.objectId;
        await ensure('Like', { activityId: id, actor: pointer('_User', users[l.by]) },
            { verb: 'like', activity_type: 'Post', activity_Post: pointer('Post', post), feedSlug: 'user', feedUserId: l.by });
    }
    for (const [from, to] of s.follows)
        await ensure('Follow', { from: pointer('_User', users[from]), to: pointer('_User', users[to]) }, {});
    for (const h of s.homeCategories) await ensure('HomeCategories', { country: h.country }, h);
}

async function main() {
    const parse = new ParseServer({
        databaseURI: 'postgres://postgres@127.0.0.1:' + PG_PORT + '/parse', appId: APP_ID, clientKey: CLIENT_KEY, masterKey: MASTER_KEY,
        serverURL: PARSE_URL, cloud: path.join(__dirname, 'cloud', 'main.js'), allowClientClassCreation: true,
        encodeParseObjectInCloudFunction: true, enableInsecureAuthAdapters: false, logLevel: 'warn',
        enforcePrivateUsers: false // users are readable by everyone, as SearchFriendsActivity's query needs
    });
    await parse.start();
    const parseRouter = express.Router();
    parseRouter.use('/1', parse.app);

    const routers = Object.assign({}, backend.routers, {
        'api.parse.com': parseRouter,
        'maps.googleapis.com': places.router,
        'maps.gstatic.com': express.Router(),
        'graph.facebook.com': graph.router,
        'www.googleapis.com': signin.googleRouter,
        'api.digits.example': signin.digitsRouter
    });
    const app = express(), json = express.json();
    app.set('etag', false);
    app.use((req, res, next) => {
        const host = (req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
        const router = routers[host];
        if (!router) return res.status(404).json({ error: 'unknown host ' + host });
        if (host === 'api.parse.com') return router(req, res, next);
        json(req, res, err => err ? next(err) : router(req, res, next));
    });
    // Images named on any host (icons, featured pictures, post and product photos).
    app.get(/\.png$/, (req, res) => png.send(res, req.path, +req.query.w || 64, +req.query.h || 64));
    app.use((req, res) => res.status(404).json({ error: 'not found: ' + req.method + ' ' + req.path }));
    app.use((err, req, res, next) => {
        console.error(err);
        res.status(err.status || 500).json({ errors: [{ message: err.message }] });
    });

    const tls = { key: fs.readFileSync(path.join(RUN, 'leaf.key')), cert: fs.readFileSync(path.join(RUN, 'leaf.pem')) };
    const listen = (server, port) => new Promise((ok, fail) => server.once('error', fail).listen(port, '127.0.0.1', ok));
    await listen(http.createServer(express().use('/1', parse.app)), 1337);
    await listen(https.createServer(tls, app), 443);
    await listen(http.createServer(app), 80);

    await seedParse();
    await backend.registerSeeded();
    fs.writeFileSync(path.join(RUN, 'ready'), String(process.pid));
    console.log('stubs ready');
}

main().catch(e => { console.error(e); process.exit(1); });
