// STAND-IN for the Google Places web service (maps.googleapis.com) and its icon host
// (maps.gstatic.com). Google Places is not rebuilt: this answers textsearch, nearbysearch, details
// and photo over the places of seed.json, in the JSON shape Google documents. Images are placeholders.
const express = require('express');
const png = require('./png');

const ICONS = 'http://maps.gstatic.com/mapfiles/place_api/icons/';
const ICON_OF = { pharmacy: 'doctor', health: 'doctor', cafe: 'cafe', bakery: 'cafe', restaurant: 'restaurant', gym: 'generic_recreational' };
const STOP = new Set(['near', 'me', 'in', 'the', 'a', 'an', 'of', 'at', 'around', 'nearby', 'and', 'for']);
const DAYS = ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'];

module.exports = function (seed) {
    const places = seed.places.slice();
    const s = seed.placeSeries;
    for (let i = 1; i <= s.count; i++) {
        places.push({ place_id: 'ChIJtiffin-' + String(i).padStart(2, '0'), name: s.name + ' ' + i,
            lat: +(s.lat + s.step * i * Math.cos(i * 2.4)).toFixed(6), lng: +(s.lng + s.step * i * Math.sin(i * 2.4)).toFixed(6),
            address: i + ' Tiffin Lane, Bengaluru 5600' + String(i).padStart(2, '0'), vicinity: i + ' Tiffin Lane, Bengaluru',
            types: s.types, rating: 3 + (i % 20) / 10, utc_offset: s.utc_offset, hours: s.hours, photos: 1 });
    }
    const byId = id => places.find(p => p.place_id === id);

    function distance(lat1, lng1, lat2, lng2) {
        const r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2) ** 2 +
            Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2) ** 2;
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    function hours(p) {
        const [o, c] = p.hours;
        const periods = o === '0000' && c === '0000' ? [{ open: { day: 0, time: '0000' } }] :
            DAYS.map((_, day) => ({ open: { day, time: o }, close: { day: c <= o ? (day + 1) % 7 : day, time: c } }));
        const t = x => (+x.slice(0, 2) % 12 || 12) + ':' + x.slice(2) + (+x.slice(0, 2) < 12 ? ' AM' : ' PM');
        const local = new Date(Date.now() + p.utc_offset * 60000);
        const now = String(local.getUTCHours()).padStart(2, '0') + String(local.getUTCMinutes()).padStart(2, '0');
        const open_now = periods.length === 1 || (c > o ? now >= o && now < c : now >= o || now < c);
        return { open_now, periods, weekday_text: [1, 2, 3, 4, 5, 6, 0].map(d => DAYS[d] + ': ' +
            (periods.length === 1 ? 'Open 24 hours' : t(o) + ' – ' + t(c))) };
    }

    function summary(p, textsearch) {
        const r = { place_id: p.place_id, reference: p.place_id, name: p.name, geometry: { location: { lat: p.lat, lng: p.lng } },
            icon: ICONS + (ICON_OF[p.types[0]] || 'generic_business') + '-71.png', rating: p.rating,
            types: p.types.concat(['point_of_interest', 'establishment']), opening_hours: { open_now: hours(p).open_now },
            photos: Array.from({ length: p.photos || 0 }, (_, i) => ({ photo_reference: p.place_id + '-photo-' + (i + 1),
                width: 720, height: 480, html_attributions: [] })) };
        if (textsearch) r.formatted_address = p.address; else r.vicinity = p.vicinity;
        return r;
    }

    function details(p) {
        const r = Object.assign(summary(p, true), { vicinity: p.vicinity, opening_hours: hours(p), utc_offset: p.utc_offset,
            adr_address: '<span class="street-address">' + p.address + '</span>', url: 'https://maps.google.com/?q=' + encodeURIComponent(p.name) });
        if (p.phone) { r.international_phone_number = p.phone; r.formatted_phone_number = p.phone.replace(/^\+\d+ /, '0'); }
        if (p.website) r.website = p.website;
        if (p.reviews) r.reviews = p.reviews.map((v, i) => Object.assign({ language: 'en', time: 1700000000 + i * 86400 }, v));
        return r;
    }

    // kind is 'textsearch' or 'nearbysearch'; q holds the request's query parameters.
    function search(kind, q) {
        let offset = 0;
        if (q.pagetoken) {
            try {
                const t = JSON.parse(Buffer.from(q.pagetoken, 'base64url').toString());
                if (t.k !== kind) throw new Error();
                q = t.q; offset = t.o;
            } catch (e) { return { html_attributions: [], results: [], status: 'INVALID_REQUEST' }; }
        }
        const loc = String(q.location || '').split(',').map(Number);
        const hasLoc = loc.length === 2 && loc.every(Number.isFinite);
        const byDistance = q.rankby === 'distance';
        const types = String(q.types || q.type || '').split('|').filter(Boolean);
        if ((kind === 'textsearch' && !q.query && !types.length) || (kind === 'nearbysearch' && (!hasLoc ||
            (byDistance ? q.radius || !(types.length || q.keyword || q.name) : !q.radius))))
            return { html_attributions: [], results: [], status: 'INVALID_REQUEST' };
        const words = String(q.query || q.keyword || '').toLowerCase().split(/[^a-z0-9]+/).filter(w => w && !STOP.has(w));
        const radius = Math.min(+q.radius || 50000, 50000);
        let hits = places.map(p => {
            const text = (p.name + ' ' + p.types.join(' ') + ' ' + p.address).toLowerCase().replace(/_/g, ' ');
            const score = words.filter(w => text.includes(w) || text.includes(w.replace(/ies$/, 'y').replace(/s$/, ''))).length;
            return { p, score, d: hasLoc ? distance(loc[0], loc[1], p.lat, p.lng) : 0 };
        }).filter(h => (!words.length || h.score > 0) && (!types.length || h.p.types.some(t => types.includes(t)))
            && (!hasLoc || byDistance || h.d <= radius));
        hits.sort((a, b) => b.score - a.score || a.d - b.d);
        const page = hits.slice(offset, offset + 20).map(h => summary(h.p, kind === 'textsearch'));
        const r = { html_attributions: [], results: page, status: page.length ? 'OK' : 'ZERO_RESULTS' };
        if (hits.length > offset + 20)
            r.next_page_token = Buffer.from(JSON.stringify({ k: kind, q, o: offset + 20 })).toString('base64url');
        return r;
    }

    function detailsOf(id) {
        const p = byId(id);
        return p ? { html_attributions: [], result: details(p), status: 'OK' } : { html_attributions: [], status: id ? 'NOT_FOUND' : 'INVALID_REQUEST' };
    }

    const router = express.Router();
    router.use('/maps/api/place', (req, res, next) => {
        if (!req.query.key) return res.json({ error_message: 'You must use an API key.', html_attributions: [], results: [], status: 'REQUEST_DENIED' });
        next();
    });
    router.get('/maps/api/place/:kind(textsearch|nearbysearch)/json', (req, res) => res.json(search(req.params.kind, req.query)));
    router.get('/maps/api/place/details/json', (req, res) => res.json(detailsOf(req.query.placeid || req.query.place_id)));
    router.get('/maps/api/place/photo', (req, res) => {
        const ref = req.query.photoreference;
        if (!ref || !byId(ref.replace(/-photo-\d+$/, ''))) return res.status(400).send('Bad photo reference');
        const w = Math.min(+req.query.maxwidth || 720, 720);
        png.send(res, ref, w, Math.round(w * 2 / 3));
    });
    return { router, search, detailsOf, byId };
};
