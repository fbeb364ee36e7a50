// Parse cloud functions the app calls. Accounts are users <type>_<name> (u_ app users, p_ places,
// b_ brands, f_ channels); Follow (from, to), Post and Like objects make the feeds. Parse objects in
// results carry __type Object, so the Android SDK decodes them as ParseObject / ParseUser.
const master = { useMasterKey: true };
const find = q => q.limit(1000).find(master);
const userNamed = username => new Parse.Query(Parse.User).equalTo('username', username).first(master);

// An activity id sorts by time: creation time in ms, then the object id.
const activityId = o => String(o.createdAt.getTime()).padStart(13, '0') + '_' + o.id;

function plain(o, extra) {
    if (!o) return undefined;
    const j = o.toJSON();
    ['ACL', 'sessionToken', 'authData', 'email'].forEach(k => delete j[k]);
    return Object.assign({ __type: 'Object', className: o.className }, j, extra);
}

function me(req) {
    if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'A logged-in user is needed');
    return req.user;
}
// A new account; fields left undefined are not set.
const newUser = (username, password, name, extra) => new Parse.User().save(Object.fromEntries(Object.entries(Object.assign(
    { username, password, name, name_lowercase: name.toLowerCase() }, extra)).filter(([, v]) => v !== undefined)), master);
const target = username => username ? userNamed(username) : Promise.reject(new Parse.Error(Parse.Error.INVALID_QUERY, 'username is required'));

Parse.Cloud.define('createUser', async req => {
    const p = req.params;
    if (!p.username || !p.type || !p.password) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'username, type and password are required');
    const username = p.type + '_' + p.username, name = p.name || p.username;
    const existing = await userNamed(username);
    // An account that follow made before its owner signed up takes the owner's password and name
    // (a password that already works is left alone: changing it would end the owner's sessions).
    if (existing) {
        const works = await Parse.User.logIn(username, p.password).then(() => true, () => false);
        if (!works) await existing.save({ password: p.password, name, name_lowercase: name.toLowerCase() }, master);
        return username;
    }
    try {
        await newUser(username, p.password, name, { email: p.email || undefined });
    } catch (e) {
        // An e-mail already used by another account is left out rather than failing the sign-up.
        if (e.code !== Parse.Error.EMAIL_TAKEN) throw e;
        await newUser(username, p.password, name);
    }
    return username;
});

Parse.Cloud.define('follow', async req => {
    const from = me(req), p = req.params;
    let to = await target(p.username);
    if (!to) to = await newUser(p.username, require('crypto').randomBytes(12).toString('hex'), p.name || p.username,
        { place_id: p.placeId || undefined, image: p.profileImage || undefined });
    const q = new Parse.Query('Follow').equalTo('from', from).equalTo('to', to);
    if (!await q.first(master)) await new Parse.Object('Follow').save({ from, to }, master);
    return to.get('username');
});

Parse.Cloud.define('unfollow', async req => {
    const from = me(req), to = await target(req.params.username);
    if (!to) return '';
    const follows = await find(new Parse.Query('Follow').equalTo('from', from).equalTo('to', to));
    await Parse.Object.destroyAll(follows, master);
    return follows.length ? to.get('username') : '';
});

Parse.Cloud.define('isFollowing', async req => {
    const from = me(req), to = await target(req.params.username);
    if (!to) return [];
    return await new Parse.Query('Follow').equalTo('from', from).equalTo('to', to).first(master) ? [to.get('username')] : [];
});

Parse.Cloud.define('followers', async req => {
    const to = await target(req.params.username);
    if (!to) return [];
    return (await find(new Parse.Query('Follow').equalTo('to', to).include('from'))).map(f => plain(f.get('from'))).filter(Boolean);
});

Parse.Cloud.define('following', async req => {
    const from = await target(req.params.username);
    if (!from) return [];
    return (await find(new Parse.Query('Follow').equalTo('from', from).include('to'))).map(f => plain(f.get('to'))).filter(Boolean);
});

// feed(limit, id_gt, id_lt, username): the activities of one account when username is given (its
// posts, likes and follows), else the current user's timeline (its own and those of the accounts
// it follows), newest first.
Parse.Cloud.define('feed', async req => {
    const p = req.params, limit = Math.min(parseInt(p.limit, 10) || 20, 100);
    let names;
    if (p.username) {
        names = [p.username];
    } else {
        const user = me(req);
        const follows = await find(new Parse.Query('Follow').equalTo('from', user).include('to'));
        names = [user.get('username')].concat(follows.map(f => f.get('to') && f.get('to').get('username')).filter(Boolean));
    }
    const users = await find(new Parse.Query(Parse.User).containedIn('username', names));
    const byName = new Map(users.map(u => [u.get('username'), u]));
    const [posts, likes, follows, allLikes] = await Promise.all([
        find(new Parse.Query('Post').containedIn('username', names)),
        find(new Parse.Query('Like').containedIn('actor', users).include(['activity_Post', 'actor'])),
        find(new Parse.Query('Follow').containedIn('from', users).include(['from', 'to'])),
        find(new Parse.Query('Like'))]);
    const count = new Map(), mine = new Set();
    allLikes.forEach(l => {
        count.set(l.get('activityId'), (count.get(l.get('activityId')) || 0) + 1);
        if (req.user && l.get('actor') && l.get('actor').id === req.user.id) mine.add(l.get('activityId'));
    });

    const activities = [];
    posts.forEach(post => {
        const id = activityId(post);
        activities.push({ id, verb: 'post', actor: post.get('username'), actor_parse: plain(byName.get(post.get('username'))),
            object: 'ref:Post:' + post.id, object_parse: plain(post, { likes: count.get(id) || 0 }), liked: mine.has(id),
            time: post.createdAt.toISOString() });
    });
    likes.forEach(like => {
        const post = like.get('activity_Post'), postActivity = like.get('activityId');
        if (!post || !post.createdAt) return;
        activities.push({ id: activityId(like), verb: 'like', activityid: postActivity, actor: like.get('actor').get('username'),
            actor_parse: plain(like.get('actor')), object: 'ref:Post:' + post.id,
            object_parse: plain(like, { activity_Post: plain(post, { likes: count.get(postActivity) || 0 }), actor: like.get('actor').toPointer() }),
            liked: mine.has(postActivity), time: like.createdAt.toISOString() });
    });
    follows.forEach(f => {
        const to = f.get('to');
        if (!to || !to.get('username')) return;
        // A brand (b_<id>) has no place; its follow carries the brand id in place_id.
        const brandId = /^b_\d+$/.test(to.get('username')) ? +to.get('username').slice(2) : undefined;
        activities.push({ id: activityId(f), verb: 'follow', actor: f.get('from').get('username'), actor_parse: plain(f.get('from')),
            object: to.get('username'), name: to.get('name'), profile_image: to.get('image'), place_id: to.get('place_id') || brandId,
            ym_username: to.get('ym_username'), time: f.createdAt.toISOString() });
    });
    activities.sort((a, b) => a.id < b.id ? 1 : -1);
    return { activities: activities.filter(a => (!p.id_gt || a.id > p.id_gt) && (!p.id_lt || a.id < p.id_lt)).slice(0, limit) };
});
