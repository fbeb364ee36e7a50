// STAND-IN for the Facebook Graph API (graph.facebook.com). Facebook is not rebuilt: this answers
// me, me/friends, me/permissions and profile pictures for the accounts and access tokens seeded in
// seed.json ("facebook"), plus the app-settings and activities calls the Facebook SDK makes on its
// own. Pictures are placeholder PNGs.
const express = require('express');
const png = require('./png');

module.exports = function (seed) {
    const accounts = seed.facebook;
    const me = token => accounts.find(a => a.token === token) || null;
    const pub = a => ({ id: a.id, name: a.name, first_name: a.first_name, last_name: a.last_name, email: a.email,
        link: 'https://www.facebook.com/app_scoped_user_id/' + a.id + '/' });

    const router = express.Router();
    // The SDK puts an API version first (/v2.2/me); it is optional here.
    router.use((req, res, next) => { req.url = req.url.replace(/^\/v\d+\.\d+(?=\/)/, ''); next(); });
    router.get('/:id/picture', (req, res) => {
        const size = { small: 50, normal: 100, large: 200, square: 50 }[req.query.type] || +req.query.width || 50;
        png.send(res, 'fb' + req.params.id, size, +req.query.height || size);
    });
    router.post('/:id/activities', (req, res) => res.json({ success: true }));
    router.use('/me', (req, res, next) => {
        const auth = (req.headers.authorization || '').replace(/^(OAuth|Bearer) /, '');
        req.account = me(req.query.access_token || auth);
        if (!req.account) return res.status(400).json({ error: { message: 'Invalid OAuth access token.', type: 'OAuthException', code: 190 } });
        next();
    });
    router.get('/me', (req, res) => {
        const all = pub(req.account), fields = req.query.fields;
        if (!fields) return res.json(all);
        const r = { id: all.id };
        fields.split(',').forEach(f => { if (all[f] !== undefined) r[f] = all[f]; });
        res.json(r);
    });
    router.get('/me/friends', (req, res) => {
        const data = req.account.friends.map(id => accounts.find(a => a.id === id)).filter(Boolean).map(a => ({ id: a.id, name: a.name }));
        res.json({ data, paging: {}, summary: { total_count: data.length } });
    });
    router.get('/me/permissions', (req, res) => res.json({ data: ['public_profile', 'email', 'user_friends'].map(permission => ({ permission, status: 'granted' })) }));
    // Any other node: a seeded person by id, otherwise (the app id the SDK asks settings for) just its id.
    router.get('/:id', (req, res) => {
        const a = accounts.find(x => x.id === req.params.id);
        res.json(a ? { id: a.id, name: a.name } : { id: req.params.id, supports_implicit_sdk_logging: false });
    });
    return { router, me };
};
