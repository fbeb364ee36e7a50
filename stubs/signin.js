// STAND-INS for two sign-in services that are not rebuilt:
// - Google (www.googleapis.com): /oauth2/v3/tokeninfo and /oauth2/v3/userinfo for the OAuth tokens
//   seeded in seed.json ("google"), the tokens a device's AccountManager hands out for those accounts.
// - Digits phone sign-in (api.digits.example): /1.1/sdk/account.json, the X-Auth-Service-Provider
//   URL; it answers {phone_number, id_str} only when the Authorization header is
//   `Digits phone_number="<+number>", token="<token>"` for a seeded number and token ("digits").
const express = require('express');

module.exports = function (seed) {
    const google = token => seed.google.find(g => g.token === token) || null;
    function digits(authorization) {
        const m = /^Digits phone_number="([^"]*)", token="([^"]*)"$/.exec(authorization || '');
        return m && seed.digits.find(d => d.phone_number === m[1] && d.token === m[2]) || null;
    }

    const googleRouter = express.Router();
    const bearer = req => req.query.access_token || (req.headers.authorization || '').replace(/^Bearer /, '');
    googleRouter.get('/oauth2/v3/tokeninfo', (req, res) => {
        const g = google(bearer(req));
        if (!g) return res.status(400).json({ error: 'invalid_token', error_description: 'Invalid Value' });
        res.json({ sub: g.sub, email: g.email, email_verified: 'true', expires_in: '3599', scope: 'openid email profile' });
    });
    googleRouter.get('/oauth2/v3/userinfo', (req, res) => {
        const g = google(bearer(req));
        if (!g) return res.status(401).json({ error: 'invalid_request', error_description: 'Invalid Credentials' });
        const [given_name, family_name] = g.name.split(' ');
        res.json({ sub: g.sub, name: g.name, given_name, family_name, email: g.email, email_verified: true,
            picture: 'https://www.googleapis.com/stub/photo/' + g.sub + '.png' });
    });

    const digitsRouter = express.Router();
    digitsRouter.get('/1.1/sdk/account.json', (req, res) => {
        const d = digits(req.headers.authorization);
        if (!d) return res.status(401).json({ errors: [{ code: 89, message: 'Invalid or expired token.' }] });
        res.json({ phone_number: d.phone_number, id_str: d.id_str, id: +d.id_str });
    });
    return { googleRouter, digitsRouter, google, digits };
};
