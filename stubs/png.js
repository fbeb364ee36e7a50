// Plain placeholder images: a solid-colour PNG made here, its colour taken from a hash of the key.
const zlib = require('zlib');
const crypto = require('crypto');

function chunk(type, data) {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(td) >>> 0);
    return Buffer.concat([len, td, crc]);
}

function png(key, width, height) {
    const w = Math.max(1, Math.min(width || 64, 800)), h = Math.max(1, Math.min(height || w, 800));
    const rgb = crypto.createHash('md5').update(String(key)).digest().subarray(0, 3);
    const row = Buffer.alloc(1 + w * 3);
    for (let x = 0; x < w; x++) rgb.copy(row, 1 + x * 3);
    const raw = Buffer.concat(Array(h).fill(row));
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(w, 0);
    ihdr.writeUInt32BE(h, 4);
    ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]),
        chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

function send(res, key, width, height) {
    res.type('image/png').send(png(key, width, height));
}

module.exports = { png, send };
