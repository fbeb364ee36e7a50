// Parse cloud functions the app calls (ParseService, DetailsActivity, ProfileActivity, FollowActivity,
// FriendsActivity, the feed screens). Accounts are Parse users named <type>_<name>: u_ app users,
// p_ places, b_ brands, f_ channels. Follow objects (from, to) hold who follows whom; Post and Like
// objects make the feeds. Activities are plain maps; the Parse objects in them carry __type Object so
// the Android SDK decodes them as ParseObject / ParseUser.
const master = { useMasterKey: true };
const find = q => q.limit(1000).find(master);
const userNamed = username => new Parse.Query(Parse.User).equalTo('username', username).first(master);

// An activity id sorts by time: creation time in ms, then the object id.
const activityId = o => String(o.createdAt.getTime()).padStart(13, '0') + '_' + o.id;

function plain(o, extra) {
    if (!o) return undefined;
    const j = o.toJSON();
    ['ACL', 'sessionToken', 'authData'].forEach(k => delete j[k]);
    return Object.assign({ __type: 'Object', className: o.className }, j, extra);
}

function me(req) {
    if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'A logged-in user is needed');
    return req.user;
}

async function target(username) {
    if (!username) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'username is required');
    return userNamed(username);
}

Parse.Cloud.define('createUser', async req => {
    const p = req.params;
    if (!p.username || !p.type || !p.password) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'username, type and password are required');
    const username = p.type + '_' + p.username;
    if (await userNamed(username)) return username;
    const fields = { username, password: p.password, name: p.name || p.username, name_lowercase: (p.name || p.username).toLowerCase() };
    try {
        await new Parse.User().save(Object.assign({ email: p.email || undefined }, fields), master);
    } catch (e) {
        // An e-mail already used by another account is left out rather than failing the sign-up.
        if (e.code !== Parse.Error.EMAIL_TAKEN) throw e;
        await new Parse.User().save(fields, master);
    }
    return username;
});

Parse.Cloud.define('follow', async req => {
    const from = me(req), p = req.params;
    let to = await target(p.username);
    if (!to) {
        const name = p.name || p.username;
        to = await new Parse.User().save({ username: p.username, password: require('crypto').randomBytes(12).toString('hex'), name,
            name_lowercase: name.toLowerCase(), place_id: p.placeId || undefined, image: p.profileImage || undefined }, master);
    }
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
        activities.push({ id: activityId(f), verb: 'follow', actor: f.get('from').get('username'), actor_parse: plain(f.get('from')),
            object: to.get('username'), name: to.get('name'), profile_image: to.get('image'), place_id: to.get('place_id'),
            ym_username: to.get('ym_username'), time: f.createdAt.toISOString() });
    });
    activities.sort((a, b) => a.id < b.id ? 1 : -1);
    return { activities: activities.filter(a => (!p.id_gt || a.id > p.id_gt) && (!p.id_lt || a.id < p.id_lt)).slice(0, limit) };
});
