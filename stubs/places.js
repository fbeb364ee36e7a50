// STAND-IN for the Google Places web service (maps.googleapis.com) and its icons (maps.gstatic.com),
// which are not rebuilt: textsearch, nearbysearch, details and photo over the places of seed.json,
// in Google's JSON shape. Photos and icons are placeholder PNGs.
const express = require('express');
const png = require('./png');

const ICON_OF = { pharmacy: 'doctor', health: 'doctor', cafe: 'cafe', bakery: 'cafe', restaurant: 'restaurant', gym: 'generic_recreational' };
const STOP = new Set(['near', 'me', 'in', 'the', 'a', 'of', 'at', 'around', 'nearby', 'and', 'for']);

module.exports = function (seed) {
    const places = seed.places.slice(), s = seed.placeSeries;
    for (let i = 1; i <= s.count; i++) // a spiral of similar places, enough for two pages of results
        places.push({ place_id: 'ChIJtiffin-' + String(i).padStart(2, '0'), name: s.name + ' ' + i, types: s.types, rating: 3 + (i % 20) / 10,
            lat: +(s.lat + s.step * i * Math.cos(i * 2.4)).toFixed(6), lng: +(s.lng + s.step * i * Math.sin(i * 2.4)).toFixed(6),
            address: i + ' Tiffin Lane, Bengaluru 5600' + String(i).padStart(2, '0'), utc_offset: s.utc_offset, hours: s.hours, photos: 1 });
    const byId = id => places.find(p => p.place_id === id);
    function distance(lat1, lng1, lat2, lng2) {
        const r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2) ** 2 + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lng2 - lng1) * r / 2) ** 2;
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    // The same opening and closing time every day; "0000"-"0000" is open all the time.
    function hours(p) {
        const [o, c] = p.hours, always = o === '0000' && c === '0000';
        const periods = always ? [{ open: { day: 0, time: '0000' } }] :
            [0, 1, 2, 3, 4, 5, 6].map(day => ({ open: { day, time: o }, close: { day: c <= o ? (day + 1) % 7 : day, time: c } }));
        const now = new Date(Date.now() + p.utc_offset * 60000).toISOString().slice(11, 16).replace(':', '');
        return { open_now: always || (c > o ? now >= o && now < c : now >= o || now < c), periods };
    }

    function summary(p, textsearch) {
        const r = { place_id: p.place_id, name: p.name, geometry: { location: { lat: p.lat, lng: p.lng } }, rating: p.rating,
            icon: 'http://maps.gstatic.com/mapfiles/place_api/icons/' + (ICON_OF[p.types[0]] || 'generic_business') + '-71.png',
            types: p.types.concat(['point_of_interest', 'establishment']), opening_hours: { open_now: hours(p).open_now },
            photos: Array.from({ length: p.photos }, (_, i) => ({ photo_reference: p.place_id + '-photo-' + (i + 1), width: 720, height: 480, html_attributions: [] })) };
        r[textsearch ? 'formatted_address' : 'vicinity'] = textsearch ? p.address : p.address.replace(/ \d+$/, '');
        return r;
    }

    // kind is 'textsearch' or 'nearbysearch'; q holds the request's parameters. 20 results a page.
    function search(kind, q) {
        const fail = { html_attributions: [], results: [], status: 'INVALID_REQUEST' };
        let offset = 0;
        if (q.pagetoken) {
            try { ({ q, o: offset } = JSON.parse(Buffer.from(q.pagetoken, 'base64url').toString())); } catch (e) { return fail; }
        }
        const loc = String(q.location || '').split(',').map(Number), hasLoc = loc.length === 2 && loc.every(Number.isFinite);
        const byDistance = q.rankby === 'distance', types = String(q.types || q.type || '').split('|').filter(Boolean);
        if (kind === 'textsearch' ? !q.query && !types.length : !hasLoc || (byDistance ? q.radius || !types.length && !q.keyword : !q.radius)) return fail;
        const words = String(q.query || q.keyword || '').toLowerCase().split(/[^a-z0-9]+/).filter(w => w && !STOP.has(w));
        const hits = places.map(p => {
            const text = (p.name + ' ' + p.types.join(' ') + ' ' + p.address).toLowerCase().replace(/_/g, ' ');
            return { p, d: hasLoc ? distance(loc[0], loc[1], p.lat, p.lng) : 0,
                score: words.filter(w => text.includes(w) || text.includes(w.replace(/ies$/, 'y').replace(/s$/, ''))).length };
        }).filter(h => (!words.length || h.score) && (!types.length || h.p.types.some(t => types.includes(t))) &&
            (!hasLoc || byDistance || h.d <= Math.min(+q.radius || 50000, 50000)))
            .sort((a, b) => b.score - a.score || a.d - b.d);
        const page = hits.slice(offset, offset + 20).map(h => summary(h.p, kind === 'textsearch'));
        const r = { html_attributions: [], results: page, status: page.length ? 'OK' : 'ZERO_RESULTS' };
        if (hits.length > offset + 20) r.next_page_token = Buffer.from(JSON.stringify({ q, o: offset + 20 })).toString('base64url');
        return r;
    }

    function detailsOf(id) {
        const p = byId(id);
        if (!p) return { html_attributions: [], status: id ? 'NOT_FOUND' : 'INVALID_REQUEST' };
        const r = Object.assign(summary(p, true), { vicinity: summary(p).vicinity, opening_hours: hours(p), utc_offset: p.utc_offset,
            adr_address: '<span class="street-address">' + p.address + '</span>' });
        ['website', 'reviews'].forEach(k => { if (p[k]) r[k] = p[k]; });
        if (p.phone) r.international_phone_number = p.phone;
        return { html_attributions: [], result: r, status: 'OK' };
    }

    const router = express.Router();
    router.use('/maps/api/place', (req, res, next) => req.query.key ? next() :
        res.json({ error_message: 'You must use an API key.', html_attributions: [], results: [], status: 'REQUEST_DENIED' }));
    router.get('/maps/api/place/:kind(textsearch|nearbysearch)/json', (req, res) => res.json(search(req.params.kind, req.query)));
    router.get('/maps/api/place/details/json', (req, res) => res.json(detailsOf(req.query.placeid || req.query.place_id)));
    router.get('/maps/api/place/photo', (req, res) => {
        const ref = String(req.query.photoreference), w = Math.min(+req.query.maxwidth || 720, 720);
        byId(ref.replace(/-photo-\d+$/, '')) ? png.send(res, ref, w, Math.round(w * 2 / 3)) : res.status(400).send('Bad photo reference');
    });
    return { router, search, detailsOf, byId, distance };
};
