// The app's own servers: api.chatservice.example (accounts, settings, search proxy),
// search.chatservice.example, corona.botplatform.io and settings.backend.example (settings),
// api.botplatform.example and api.backend.example (cashback, catalog), business.example,
// survey-host.example and the invite link pages. State that the app changes is kept in
// .run/state.json; every answer is worked out from it and seed.json.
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
    seed.users.forEach(u => { if (!state.users[u.username]) state.users[u.username] = Object.assign({}, u); });
    const save = () => fs.writeFileSync(stateFile, JSON.stringify(state, null, 1));
    save();

    const errors = (res, status, message) => res.status(status).json({ errors: [{ message }] });
    const newToken = username => { const t = crypto.randomBytes(20).toString('hex'); state.tokens[t] = username; return t; };
    const userOf = req => state.users[state.tokens[req.headers['x-auth-token']]] || null;
    function auth(req, res, next) {
        req.user = userOf(req);
        if (!req.user) return errors(res, 401, 'Invalid or missing X-Auth-Token');
        next();
    }

    // Each account the backend makes also gets its XMPP account on prosody.
    function xmppRegister(username, password) {
        return new Promise((resolve, reject) => execFile('prosodyctl', ['--config', path.join(__dirname, 'prosody.cfg.lua'),
            'register', username, XMPP_DOMAIN, password], (err, out, errOut) => err ? reject(new Error(errOut || err.message)) : resolve()));
    }
    function xmppExists(username) {
        return fs.existsSync(path.join(run, 'prosody', 'data', XMPP_DOMAIN.replace(/\./g, '%2e'), 'accounts', username.toLowerCase() + '.dat'));
    }

    // The invite code is the inviter's username in Crockford Base32 (5-bit groups, no padding).
    function decodeInvite(code) {
        let bits = '';
        for (const ch of String(code || '').toUpperCase().replace(/[=-]/g, '').replace(/[IL]/g, '1').replace(/O/g, '0')) {
            const v = CROCKFORD.indexOf(ch);
            if (v < 0) return null;
            bits += v.toString(2).padStart(5, '0');
        }
        const bytes = (bits.match(/.{8}/g) || []).map(b => parseInt(b, 2));
        const name = Buffer.from(bytes).toString('utf8');
        return state.users[name] ? name : null;
    }

    async function createUser(u, inviteCode) {
        u.invitedBy = decodeInvite(inviteCode) || undefined;
        await xmppRegister(u.username, u.password);
        state.users[u.username] = u;
        save();
        return u;
    }

    async function socialLogin(res, type, id, name, email, inviteCode, extra) {
        const found = Object.values(state.users).find(u => u.social && u.social[type] === id);
        const u = found || await createUser(Object.assign({ username: 'res_' + type + '_' + id, password: crypto.randomBytes(9).toString('base64url'),
            name, email: email || '', mobile: '', social: { [type]: id } }, extra), inviteCode);
        const token = newToken(u.username);
        save();
        res.json({ username: u.username, name: u.name, email: u.email, mobile: u.mobile, token, xmppPassword: u.password });
    }

    // Express 4 does not pass a rejected promise on: hand it to the error handler.
    const a = fn => (req, res, next) => fn(req, res, next).catch(next);
    const api = express.Router();
    api.post('/api/login', (req, res) => {
        const b = req.body || {}, u = state.users[b.username];
        if (!u || u.password !== b.password) return errors(res, 401, 'Username/Password is incorrect');
        const access_token = newToken(u.username);
        save();
        res.json({ access_token });
    });
    api.post('/acc/', a(async (req, res) => {
        const b = req.body || {};
        for (const f of ['username', 'firstName', 'email', 'password']) if (!b[f]) return errors(res, 422, f + ' is required');
        if (!/^[A-Za-z0-9_.-]+$/.test(b.username)) return errors(res, 422, 'Username may hold only letters, digits, _ . and -');
        if (state.users[b.username] || xmppExists(b.username)) return errors(res, 422, 'Username is already taken');
        const u = await createUser({ username: b.username, password: b.password, name: b.firstName, email: b.email, mobile: b.mobile || '' }, b.inviteCode);
        res.json({ username: u.username, name: u.name, email: u.email, mobile: u.mobile });
    }));
    api.post('/acc/facebook_login', a(async (req, res) => {
        const fb = graph.me((req.body || {}).accessToken);
        if (!fb) return errors(res, 422, 'Facebook token is invalid');
        await socialLogin(res, 'f', fb.id, fb.name, fb.email, req.body.inviteCode);
    }));
    api.post('/acc/google_login', a(async (req, res) => {
        const g = signin.google((req.body || {}).accessToken);
        if (!g) return errors(res, 422, 'Google token is invalid');
        await socialLogin(res, 'g', g.sub, g.name, g.email, req.body.inviteCode);
    }));
    api.post('/acc/mobile_login', a(async (req, res) => {
        const b = req.body || {};
        // The provider is asked to vouch for the authorization; only the Digits stand-in's URL is known here.
        let d = null;
        try {
            const p = new URL(b.authProvider);
            if (p.host === 'api.digits.example' && p.pathname === '/1.1/sdk/account.json') d = signin.digits(b.authorization);
        } catch (e) { /* not a URL */ }
        if (!d) return errors(res, 422, 'Phone number could not be verified');
        if (!b.firstName) return errors(res, 422, 'firstName is required');
        await socialLogin(res, 'd', d.id_str, b.firstName, '', b.inviteCode, { mobile: d.phone_number });
    }));

    api.use('/api', auth);
    api.post('/api/userDetails', (req, res) => res.json({ username: req.user.username, name: req.user.name, email: req.user.email, mobile: req.user.mobile }));
    api.post('/api/putUserPreference', (req, res) => {
        const b = req.body || {};
        if (!b.preference) return errors(res, 422, 'preference is required');
        (state.prefs[req.user.username] = state.prefs[req.user.username] || {})[b.preference] = b.value;
        save();
        res.json({ success: true });
    });
    api.get('/api/listSettings', (req, res) => {
        const country = (state.prefs[req.user.username] || {}).COUNTRY;
        res.json(Object.assign({}, seed.listSettings.all, seed.listSettings[country] || {}));
    });
    api.get('/api/connectSocial', (req, res) => {
        const { type, accountId } = req.query;
        if (!type || !accountId) return errors(res, 422, 'type and accountId are required');
        const other = Object.values(state.users).find(u => u.social && u.social[type] === accountId && u !== req.user);
        if (other) return errors(res, 422, 'This account is linked to another user');
        (req.user.social = req.user.social || {})[type] = accountId;
        save();
        res.json({ success: true, username: req.user.username });
    });
    api.get('/api/socialAccount', (req, res) => {
        const u = Object.values(state.users).find(x => x.social && x.social[req.query.type] === req.query.accountId);
        if (!u) return errors(res, 404, 'No user for this account');
        res.json({ username: u.username, name: u.name });
    });
    api.get('/api/textSearch', (req, res) => res.json(places.search('textsearch', req.query)));
    api.get('/api/search', (req, res) => res.json(places.search('nearbysearch', req.query)));
    api.get('/api/details', (req, res) => {
        const r = places.detailsOf(req.query.placeid), p = places.byId(req.query.placeid);
        const b = seed.businesses.find(x => x.googlePlaceId === req.query.placeid);
        const owner = (p && p.owner) || (b && b.ownerUsername);
        if (owner) { r.owner = owner; r.registered = true; }
        if (p && p.cover) r.coverImage = 'https://api.botplatform.example/images/cover-' + p.place_id + '.png';
        res.json(r);
    });
    api.get('/api/userAccDetails', (req, res) => {
        const q = req.query;
        if (q.username) {
            const u = state.users[q.username];
            if (!u) return errors(res, 404, 'No such user');
            const b = seed.businesses.find(x => x.ownerUsername === u.username);
            return res.json({ username: u.username, name: u.name, placeId: b ? b.googlePlaceId : undefined });
        }
        const brand = q.brand === 'true' && seed.brands.find(x => String(x.id) === q.placeId);
        const b = seed.businesses.find(x => x.googlePlaceId === q.placeId && x.ownerUsername);
        if (brand) return res.json({ username: brand.username, name: brand.name, placeId: q.placeId });
        res.json(b ? { username: b.ownerUsername, name: b.name, placeId: q.placeId } : {});
    });
    api.get('/api/dealsV2', (req, res) => res.json({ deals: seed.deals[req.query.code] || [] }));
    api.get('/api/dealSource', (req, res) => res.json({ dealSources: seed.deals.sources.filter(s => s.country === String(req.query.country || '').toUpperCase()) }));
    api.post('/api/businessEnquiry', (req, res) => {
        const b = req.body || {};
        if (!b.placeId || !b.message) return errors(res, 422, 'placeId and message are required');
        state.enquiries.push({ from: req.user.username, placeId: b.placeId, message: b.message, time: new Date().toISOString() });
        save();
        res.json({ success: true, enquiries: state.enquiries.filter(e => e.placeId === b.placeId).length });
    });

    // search.chatservice.example: businesses on the platform near a point, as search hits.
    const km = r => { const m = /^([\d.]+)\s*(km|m)?$/.exec(String(r || '')); return m ? +m[1] * (m[2] === 'm' ? 0.001 : 1) : 2; };
    const dist = (a, b) => { const r = Math.PI / 180, h = Math.sin((b.lat - a.lat) * r / 2) ** 2 +
        Math.cos(a.lat * r) * Math.cos(b.lat * r) * Math.sin((b.lon - a.lon) * r / 2) ** 2; return 12742 * Math.asin(Math.sqrt(h)); };
    function hits(b, featured) {
        const words = String(b.category || '').toLowerCase().split(/\s+/).filter(Boolean);
        const loc = b.location || {};
        return seed.businesses.filter(x => x.categories.some(c => words.includes(c)) && dist(loc, x) <= km(b.radius) &&
            (!featured || (x.featured && x.country === String(b.country || '').toLowerCase())))
            .map(x => ({ _id: x.googlePlaceId, _score: 1, _source: { doc: { name: x.name, googlePlaceId: x.googlePlaceId, address: x.address,
                description: x.description, categories: x.categories.join('|'), ownerUsername: x.ownerUsername } } }));
    }
    const search = express.Router();
    search.post('/nearby', (req, res) => res.json({ success: true, data: hits(req.body || {}, false) }));
    search.post('/featured', (req, res) => res.json({ success: true, data: hits(req.body || {}, true) }));

    // corona.botplatform.io and settings.backend.example: settings of a type for a country.
    const settings = express.Router();
    settings.post('/settings', (req, res) => {
        const b = req.body || {};
        if (!b.type) return res.status(422).json({ success: false, message: 'type is required' });
        res.json({ success: true, data: seed.platformSettings.filter(s => s.type === b.type &&
            s.country.toLowerCase() === String(b.country || '').toLowerCase()) });
    });

    // Cashback: the seeded balance plus a referral bonus for each account made with the user's invite code.
    function cashback(req, res) {
        const u = userOf(req);
        if (!u) return res.status(401).json({ success: false, message: 'Invalid or missing X-Auth-Token' });
        const referred = Object.values(state.users).filter(x => x.invitedBy === u.username).length;
        res.json({ balance: (u.cashback || 0) + referred * seed.referralBonus.amount, currency: seed.referralBonus.currency, referrals: referred });
    }
    const bot = express.Router();
    bot.get('/cashback', cashback);
    bot.use('/pages', (req, res, next) => userOf(req) ? next() : res.status(401).json({ success: false, message: 'Invalid or missing X-Auth-Token' }));
    bot.get('/pages/catalog/categories/:placeId', (req, res) =>
        res.json({ success: true, data: [...new Set((seed.catalogs[req.params.placeId] || []).map(p => p.category))] }));
    bot.get('/pages/catalog/products/:placeId/:category', (req, res) =>
        res.json({ success: true, data: (seed.catalogs[req.params.placeId] || []).filter(p => p.category === req.params.category) }));
    const backendHost = express.Router();
    backendHost.get('/cashback', cashback);

    const business = express.Router();
    business.get('/pages/business/byPlaceId/:id', (req, res) => {
        const b = seed.businesses.find(x => x.googlePlaceId === req.params.id);
        if (!b) return res.status(404).json({ success: false, message: 'No business for this place' });
        res.json({ success: true, data: { doc: { name: b.name, address: b.address, categories: b.categories.join('|'), phone: b.phone || '',
            description: b.description, googlePlaceId: b.googlePlaceId, ownerUsername: b.ownerUsername } } });
    });

    // survey-host.example: a survey is shown to a respondent when every target rule of a survey of
    // that developer and app matches the parameters the SDK sent.
    const surveyFor = (p, q) => seed.surveys.find(s => s.devId === p.devId && s.appId === p.appId &&
        Object.entries(s.target).every(([k, v]) => v.map(x => x.toLowerCase()).includes(String(q[k] || '').toLowerCase())));
    const esc = t => String(t).replace(/[&<>"]/g, c => '&#' + c.charCodeAt(0) + ';');
    const survey = express.Router();
    survey.get('/misc/hit/:devId/mobile/:appId', (req, res) => {
        state.surveyHits.push({ devId: req.params.devId, appId: req.params.appId, query: req.query, time: new Date().toISOString() });
        save();
        res.type('text').send('ok');
    });
    survey.get('/compatibility/:devId/mobile/:appId', (req, res) =>
        res.type('text').send(surveyFor(req.params, req.query) ? 'compatible' : 'not_compatible'));
    survey.get('/distribution/:devId/mobile/:appId', (req, res) => {
        const s = surveyFor(req.params, req.query);
        const known = seed.surveys.some(x => x.devId === req.params.devId && x.appId === req.params.appId);
        if (!s) return res.type('html').send('<html><body><script>location.href="hidewebview:' + (known ? 'audience' : 'wrong_id') + '";</script></body></html>');
        res.type('html').send('<html><head><title>' + esc(s.title) + '</title></head><body><h3>' + esc(s.title) + '</h3>' +
            s.questions.map((q, i) => '<p>' + esc(q) + '<br><input name="q' + i + '"></p>').join('') +
            '<a href="hidewebview:success:developer">Send</a> <a href="hidewebview:canceled_pressed">Cancel</a></body></html>');
    });

    // app.example, invite.example, backend.example: the page an invite link opens.
    const invite = express.Router();
    invite.get('/invite', (req, res) => {
        const u = state.users[decodeInvite(req.query.code)];
        if (!u) return res.status(404).type('html').send('<html><body>This invite link is not valid.</body></html>');
        res.type('html').send('<html><body><p>' + esc(u.name) + ' invited you. Install the app and get ' + seed.referralBonus.currency + ' ' +
            seed.referralBonus.amount + ' cashback.</p><a href="yellow://referrer?friend=' + encodeURIComponent(u.name) + '&amp;bonus=' +
            seed.referralBonus.amount + '&amp;code=' + encodeURIComponent(req.query.code) + '">Open</a></body></html>');
    });

    // XMPP accounts of seeded users that prosody does not hold yet.
    async function registerSeeded() {
        for (const u of Object.values(state.users)) if (!xmppExists(u.username)) await xmppRegister(u.username, u.password);
    }

    return { routers: { 'api.chatservice.example': api, 'search.chatservice.example': search, 'corona.botplatform.io': settings,
        'settings.backend.example': settings, 'api.botplatform.example': bot, 'api.backend.example': backendHost, 'business.example': business,
        'survey-host.example': survey, 'app.example': invite, 'invite.example': invite, 'backend.example': invite }, registerSeeded, state };
};
