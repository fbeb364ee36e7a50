// The app's own servers: api.chatservice.example, search.chatservice.example, corona.botplatform.io,
// settings.backend.example, api.botplatform.example, api.backend.example, business.example and
// survey-host.example. What the app changes is kept in .run/state.json; answers come from it and seed.json.
const express = require('express');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { execFile } = require('child_process');

const XMPP_DOMAIN = 'xmpp.chatservice.example';
const CROCKFORD = '0123456789ABCDEFGHJKMNPQRSTVWXYZ';

module.exports = function (seed, run, places, graph, signin) {
    const stateFile = path.join(run, 'state.json');
    const state = fs.existsSync(stateFile) ? JSON.parse(fs.readFileSync(stateFile, 'utf8')) :
        { users: {}, tokens: {}, prefs: {}, enquiries: [], surveyHits: [] };
    seed.users.forEach(u => { state.users[u.username] = state.users[u.username] || Object.assign({}, u); });
    // written whole and then renamed, so that a reader never sees half a file
    const save = () => { fs.writeFileSync(stateFile + '.tmp', JSON.stringify(state, null, 1)); fs.renameSync(stateFile + '.tmp', stateFile); };
    save();
    const users = () => Object.values(state.users);

    const errors = (res, status, message) => res.status(status).json({ errors: [{ message }] });
    const newToken = username => { const t = crypto.randomBytes(20).toString('hex'); state.tokens[t] = username; save(); return t; };
    const userOf = req => state.users[state.tokens[req.headers['x-auth-token']]];
    const auth = (req, res, next) => (req.user = userOf(req)) ? next() : errors(res, 401, 'Invalid or missing X-Auth-Token');

    // Every account made here also gets its XMPP account. Prosody keeps it in
    // <host>/accounts/<user>.dat with each non-alphanumeric byte written as %xx.
    const xmppRegister = (username, password) => new Promise((ok, fail) => execFile('prosodyctl', ['--config',
        path.join(__dirname, 'prosody.cfg.lua'), 'register', username, XMPP_DOMAIN, password], (e, o, err) => e ? fail(new Error(err || e.message)) : ok()));
    const escape = s => s.toLowerCase().replace(/[^a-z0-9]/g, c => '%' + c.charCodeAt(0).toString(16).padStart(2, '0'));
    const xmppExists = name => fs.existsSync(path.join(run, 'prosody', 'data', escape(XMPP_DOMAIN), 'accounts', escape(name) + '.dat'));

    // An invite code is the inviter's username in Crockford Base32 (5-bit groups, no padding).
    function inviter(code) {
        const bits = [...String(code || '').toUpperCase().replace(/[=-]/g, '').replace(/[IL]/g, '1').replace(/O/g, '0')]
            .map(c => CROCKFORD.indexOf(c).toString(2).padStart(5, '0')).join('');
        const name = Buffer.from((bits.match(/.{8}/g) || []).map(b => parseInt(b, 2))).toString();
        return state.users[name] ? name : undefined;
    }
    async function createUser(u, inviteCode) {
        u.invitedBy = inviter(inviteCode);
        await xmppRegister(u.username, u.password);
        state.users[u.username] = u;
        save();
        return u;
    }
    // Facebook, Google and phone sign-in: the account of that id, made on first use as res_<type>_<id>.
    async function socialLogin(res, type, id, name, email, inviteCode, mobile) {
        const u = users().find(x => x.social && x.social[type] === id) || await createUser({ username: 'res_' + type + '_' + id,
            password: crypto.randomBytes(9).toString('base64url'), name, email: email || '', mobile: mobile || '', social: { [type]: id } }, inviteCode);
        if (inviter(inviteCode)) u.invitedBy = inviter(inviteCode); // an invite a sign-in brings counts, new account or not
        res.json({ username: u.username, name: u.name, email: u.email, mobile: u.mobile, token: newToken(u.username), xmppPassword: u.password });
    }

    const a = fn => (req, res, next) => fn(req, res, next).catch(next); // async handlers' errors reach express
    const api = express.Router();
    api.post('/api/login', (req, res) => {
        const u = state.users[req.body.username];
        if (!u || u.password !== req.body.password) return errors(res, 401, 'Username/Password is incorrect');
        res.json({ access_token: newToken(u.username) });
    });
    api.post('/acc/', a(async (req, res) => {
        const b = req.body;
        for (const f of ['username', 'firstName', 'email', 'password']) if (!b[f]) return errors(res, 422, f + ' is required');
        if (!/^[A-Za-z0-9_.-]+$/.test(b.username)) return errors(res, 422, 'Username may hold only letters, digits, _ . and -');
        if (state.users[b.username] || xmppExists(b.username)) return errors(res, 422, 'Username is already taken');
        const u = await createUser({ username: b.username, password: b.password, name: b.firstName, email: b.email, mobile: b.mobile || '' }, b.inviteCode);
        res.json({ username: u.username, name: u.name, email: u.email, mobile: u.mobile });
    }));
    api.post('/acc/facebook_login', a(async (req, res) => {
        const fb = graph.me(req.body.accessToken);
        if (!fb) return errors(res, 422, 'Facebook token is invalid');
        await socialLogin(res, 'f', fb.id, fb.name, fb.email, req.body.inviteCode);
    }));
    api.post('/acc/google_login', a(async (req, res) => {
        const g = signin.google(req.body.accessToken);
        if (!g) return errors(res, 422, 'Google token is invalid');
        await socialLogin(res, 'g', g.sub, g.name, g.email, req.body.inviteCode);
    }));
    api.post('/acc/mobile_login', a(async (req, res) => {
        const b = req.body;
        // The named provider vouches for the authorization; only the Digits stand-in's URL is known.
        const d = /^https:\/\/api\.digits\.example\/1\.1\/sdk\/account\.json$/.test(b.authProvider) && signin.digits(b.authorization);
        if (!d) return errors(res, 422, 'Phone number could not be verified');
        if (!b.firstName) return errors(res, 422, 'firstName is required');
        await socialLogin(res, 'd', d.id_str, b.firstName, '', b.inviteCode, d.phone_number);
    }));

    api.use('/api', auth);
    api.post('/api/userDetails', (req, res) => res.json({ username: req.user.username, name: req.user.name, email: req.user.email, mobile: req.user.mobile }));
    api.post('/api/putUserPreference', (req, res) => {
        if (!req.body.preference) return errors(res, 422, 'preference is required');
        (state.prefs[req.user.username] = state.prefs[req.user.username] || {})[req.body.preference] = req.body.value;
        save();
        res.json({ success: true });
    });
    api.get('/api/listSettings', (req, res) =>
        res.json(Object.assign({}, seed.listSettings.all, seed.listSettings[(state.prefs[req.user.username] || {}).COUNTRY])));
    api.get('/api/connectSocial', (req, res) => {
        const { type, accountId } = req.query;
        if (!type || !accountId) return errors(res, 422, 'type and accountId are required');
        if (users().some(u => u.social && u.social[type] === accountId && u !== req.user)) return errors(res, 422, 'This account is linked to another user');
        (req.user.social = req.user.social || {})[type] = accountId;
        save();
        res.json({ success: true, username: req.user.username });
    });
    api.get('/api/socialAccount', (req, res) => {
        const u = users().find(x => x.social && x.social[req.query.type] === req.query.accountId);
        u ? res.json({ username: u.username, name: u.name }) : errors(res, 404, 'No user for this account');
    });
    api.get('/api/textSearch', (req, res) => res.json(places.search('textsearch', req.query)));
    api.get('/api/search', (req, res) => res.json(places.search('nearbysearch', req.query)));
    const business = id => seed.businesses.find(x => x.googlePlaceId === id);
    api.get('/api/details', (req, res) => {
        const id = req.query.placeid, r = places.detailsOf(id), p = places.byId(id) || {};
        const owner = p.owner || (business(id) || {}).ownerUsername;
        if (owner) Object.assign(r, { owner, registered: true });
        if (p.cover) r.coverImage = 'https://api.botplatform.example/images/cover-' + id + '.png';
        res.json(r);
    });
    api.get('/api/userAccDetails', (req, res) => {
        const q = req.query;
        if (q.username) {
            const u = state.users[q.username], b = seed.businesses.find(x => x.ownerUsername === q.username);
            return u ? res.json({ username: u.username, name: u.name, placeId: b && b.googlePlaceId }) : errors(res, 404, 'No such user');
        }
        const brand = q.brand === 'true' && seed.brands.find(x => String(x.id) === q.placeId), b = business(q.placeId);
        const owner = brand ? brand : b && b.ownerUsername && { username: b.ownerUsername, name: b.name };
        res.json(owner ? { username: owner.username, name: owner.name, placeId: q.placeId } : {});
    });
    api.get('/api/dealsV2', (req, res) => res.json({ deals: seed.deals[req.query.code] || [] }));
    api.get('/api/dealSource', (req, res) => res.json({ dealSources: seed.deals.sources.filter(s => s.country === String(req.query.country).toUpperCase()) }));
    api.post('/api/businessEnquiry', (req, res) => {
        const { placeId, message } = req.body;
        if (!placeId || !message) return errors(res, 422, 'placeId and message are required');
        state.enquiries.push({ from: req.user.username, placeId, message, time: new Date().toISOString() });
        save();
        res.json({ success: true });
    });

    // search.chatservice.example: platform businesses with one of the category words, within the radius.
    const km = r => { const m = /^([\d.]+)\s*(km|m)?$/.exec(r); return m ? +m[1] * (m[2] === 'm' ? 0.001 : 1) : 2; };
    const hits = (b, featured) => seed.businesses.filter(x => x.categories.some(c => String(b.category).toLowerCase().split(/\s+/).includes(c)) &&
        places.distance(b.location.lat, b.location.lon, x.lat, x.lon) <= km(b.radius) * 1000 &&
        (!featured || (x.featured || []).includes(String(b.country).toLowerCase())))
        .map(x => ({ _id: x.googlePlaceId, _source: { doc: { name: x.name, googlePlaceId: x.googlePlaceId, address: x.address,
            description: x.description, categories: x.categories.join('|'), ownerUsername: x.ownerUsername } } }));
    const search = express.Router();
    search.post('/:kind(nearby|featured)', (req, res) => res.json({ success: true, data: hits(req.body, req.params.kind === 'featured') }));

    // corona.botplatform.io, settings.backend.example: the settings of a type for a country.
    const settings = express.Router();
    settings.post('/settings', (req, res) => req.body.type ? res.json({ success: true, data: seed.platformSettings.filter(s =>
        s.type === req.body.type && s.country.toLowerCase() === String(req.body.country).toLowerCase()) }) : res.status(422).json({ success: false }));

    // Cashback: the seeded balance plus a bonus for each account made with the user's invite code.
    const botAuth = (req, res, next) => (req.user = userOf(req)) ? next() : res.status(401).json({ success: false, message: 'Invalid token' });
    const cashback = (req, res) => res.json({ balance: (req.user.cashback || 0) + seed.referralBonus.amount *
        users().filter(x => x.invitedBy === req.user.username).length, currency: seed.referralBonus.currency });
    const bot = express.Router();
    bot.get('/cashback', botAuth, cashback);
    const catalog = id => seed.catalogs[id] || [];
    bot.use('/pages', botAuth);
    bot.get('/pages/catalog/categories/:placeId', (req, res) => res.json({ success: true, data: [...new Set(catalog(req.params.placeId).map(p => p.category))] }));
    bot.get('/pages/catalog/products/:placeId/:category', (req, res) =>
        res.json({ success: true, data: catalog(req.params.placeId).filter(p => p.category === req.params.category) }));

    const businessHost = express.Router();
    businessHost.get('/pages/business/byPlaceId/:id', (req, res) => {
        const b = business(req.params.id);
        if (!b) return res.status(404).json({ success: false, message: 'No business for this place' });
        res.json({ success: true, data: { doc: { name: b.name, address: b.address, categories: b.categories.join('|'), phone: b.phone || '',
            description: b.description, googlePlaceId: b.googlePlaceId, ownerUsername: b.ownerUsername } } });
    });

    // survey-host.example: a survey of that developer and app whose every target rule matches the parameters sent.
    const surveyFor = (p, q) => seed.surveys.find(s => s.devId === p.devId && s.appId === p.appId &&
        Object.entries(s.target).every(([k, v]) => v.includes(String(q[k]).toUpperCase())));
    const esc = t => String(t).replace(/[&<>"]/g, c => '&#' + c.charCodeAt(0) + ';');
    const survey = express.Router();
    survey.get('/misc/hit/:devId/mobile/:appId', (req, res) => {
        state.surveyHits.push({ devId: req.params.devId, appId: req.params.appId, query: req.query, time: new Date().toISOString() });
        save();
        res.type('text').send('ok');
    });
    survey.get('/compatibility/:devId/mobile/:appId', (req, res) => res.type('text').send(surveyFor(req.params, req.query) ? 'compatible' : 'not_compatible'));
    survey.get('/distribution/:devId/mobile/:appId', (req, res) => {
        const s = surveyFor(req.params, req.query), known = seed.surveys.some(x => x.devId === req.params.devId && x.appId === req.params.appId);
        res.type('html').send(!s ? '<html><body><script>location.href="hidewebview:' + (known ? 'audience' : 'wrong_id') + '";</script></body></html>' :
            '<html><body><h3>' + esc(s.title) + '</h3>' + s.questions.map((q, i) => '<p>' + esc(q) + '<br><input name="q' + i + '"></p>').join('') +
            '<a href="hidewebview:success:developer">Send</a> <a href="hidewebview:canceled_pressed">Cancel</a></body></html>');
    });

    const registerSeeded = async () => { for (const u of users()) if (!xmppExists(u.username)) await xmppRegister(u.username, u.password); };
    return { routers: { 'api.chatservice.example': api, 'search.chatservice.example': search, 'corona.botplatform.io': settings,
        'settings.backend.example': settings, 'api.botplatform.example': bot, 'api.backend.example': express.Router().get('/cashback', botAuth, cashback),
        'business.example': businessHost, 'survey-host.example': survey }, registerSeeded, state };
};
