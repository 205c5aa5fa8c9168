// Local backend replacement: the cloud functions and triggers that the app relies on, run by
// parse-server (../index.js) on the local database. Functions act for the session's user
// (request.user) and use the master key, since they also change rows of other users.

const M = { useMasterKey: true };
const LOGGED_IN = { requireUser: true };

// data/enums/NotificationType
const SOCIAL = 1;
const NOTES = 2;
const INSPIRED = 3;
const CHANGE_GROUP = 8;

// Rows that point at a post, and the Post field that counts them.
const COUNTED = { PostLike: 'likeCount', PostHug: 'hugCount', PostMeToo: 'meTooCount', PostNote: 'noteCount' };
const POST_ROWS = ['PostLike', 'PostHug', 'PostMeToo', 'PostNote', 'PostFlag', 'PostNotification'];

const Post = Parse.Object.extend('Post');

function count(className, key, value) {
  return new Parse.Query(className).equalTo(key, value).count(M);
}

function getPost(postId) {
  return new Parse.Query(Post).get(postId, M);
}

function getOwnPost(request) {
  return new Parse.Query(Post).equalTo('user', request.user).get(request.params.postId, M);
}

// Post counts follow their rows: all four are recounted (not incremented) after each save or
// delete of such a row, which also mends a stale count that a client saved with the post. The
// triggers return their promise, so parse-server answers the client's save only afterwards.
async function updateCounts(post) {
  const counted = Post.createWithoutData(post.id);
  const classNames = Object.keys(COUNTED);
  const counts = await Promise.all(classNames.map(className => count(className, 'post', counted)));
  classNames.forEach((className, i) => counted.set(COUNTED[className], counts[i]));
  try {
    await counted.save(null, M);
  } catch (e) {
    // The post itself was deleted.
    if (e.code !== Parse.Error.OBJECT_NOT_FOUND) {
      throw e;
    }
  }
}

Object.keys(COUNTED).forEach(className => {
  const trigger = async request => {
    const post = request.object.get('post');
    if (post) {
      await updateCounts(post);
    }
  };
  Parse.Cloud.afterSave(className, trigger);
  Parse.Cloud.afterDelete(className, trigger);
});

// A sign-up with a username in use is refused with the wording the app looks for ("already taken").
Parse.Cloud.beforeSave(Parse.User, async request => {
  if (!request.original) {
    const name = request.object.get('username');
    if (await new Parse.Query(Parse.User).equalTo('username', name).first(M)) {
      throw new Parse.Error(Parse.Error.USERNAME_TAKEN, 'username ' + name + ' already taken');
    }
  }
});

// Search matches a post whose hashtags or hashnotes array holds one value (whereEqualTo, as on
// MongoDB); the PostgreSQL adapter fails on that form, so it is asked as "contains all of [value]".
Parse.Cloud.beforeFind('Post', request => {
  const fix = where => {
    ['hashtags', 'hashnotes'].forEach(key => {
      if (typeof where[key] === 'string') {
        where[key] = { $all: [where[key]] };
      }
    });
    (where.$or || []).forEach(fix);
  };
  fix(request.query._where);
});

function findNotification(user, post, type) {
  return new Parse.Query('PostNotification').equalTo('user', user).equalTo('post', post)
    .equalTo('notificationType', type).first(M);
}

// One notification of a type per post for its owner, created or updated, unread, dated now.
async function notifyOwner(post, type, counts) {
  const owner = post.get('user');
  const notification = (await findNotification(owner, post, type)) || new Parse.Object('PostNotification');
  notification.set(Object.assign({ user: owner, post, notificationType: type, read: false, modifiedAt: new Date() }, counts));
  await notification.save(null, M);
}

// Calls for one key run one after another, so overlapping reactions on a post update one row.
const queues = {};
function serialized(key, work) {
  const run = (queues[key] || Promise.resolve()).then(work, work);
  queues[key] = run.catch(() => {});
  return run;
}

// Both the create and the delete function recompute the SOCIAL notification from the current rows.
function socialNotification(request) {
  return serialized('social:' + request.params.postId, () => recomputeSocialNotification(request));
}

async function recomputeSocialNotification(request) {
  const post = await getPost(request.params.postId);
  const [likeCount, hugCount, meTooCount] = await Promise.all(
    ['PostLike', 'PostHug', 'PostMeToo'].map(className => count(className, 'post', post)));
  if (likeCount + hugCount + meTooCount > 0) {
    await notifyOwner(post, SOCIAL, { likeCount, hugCount, meTooCount });
  } else {
    const notification = await findNotification(post.get('user'), post, SOCIAL);
    if (notification) {
      await notification.destroy(M);
    }
  }
}

Parse.Cloud.define('createSocialNotification', socialNotification, LOGGED_IN);
Parse.Cloud.define('deleteSocialNotification', socialNotification, LOGGED_IN);

Parse.Cloud.define('createNoteNotification', request => serialized('notes:' + request.params.postId, async () => {
  const post = await getPost(request.params.postId);
  await notifyOwner(post, NOTES, { noteCount: await count('PostNote', 'post', post) });
}), LOGGED_IN);

Parse.Cloud.define('createChangeGroupNotification', async request => {
  const notification = new Parse.Object('PostNotification');
  notification.set({ user: request.user, notificationType: CHANGE_GROUP, read: false, modifiedAt: new Date() });
  await notification.save(null, M);
}, LOGGED_IN);

Parse.Cloud.define('setNotificationRead', async request => {
  const notification = await new Parse.Query('PostNotification').equalTo('user', request.user)
    .get(request.params.notificationId, M);
  notification.set('read', true);
  await notification.save(null, M);
}, LOGGED_IN);

// The caller's PostLike/PostHug/PostMeToo rows on the given posts, each with its post pointer.
Parse.Cloud.define('queryPostsSocialNotifications', async request => {
  const posts = (request.params.posts || []).map(id => Post.createWithoutData(id));
  const mine = className => new Parse.Query(className).equalTo('user', request.user).containedIn('post', posts).findAll(M);
  const [postLikes, postHugs, postMeToos] = await Promise.all(['PostLike', 'PostHug', 'PostMeToo'].map(mine));
  return { postLikes, postHugs, postMeToos };
}, LOGGED_IN);

// The caller's rows on one post, keyed by class name; a key is absent when there is none.
Parse.Cloud.define('fetchUserPostSocialStatus', async request => {
  const post = Post.createWithoutData(request.params.postId);
  const status = {};
  for (const className of ['PostLike', 'PostHug', 'PostMeToo']) {
    const row = await new Parse.Query(className).equalTo('user', request.user).equalTo('post', post).first(M);
    if (row) {
      status[className] = row;
    }
  }
  return status;
}, LOGGED_IN);

// Notes are stored in the form search looks for: lower case with one leading '#'.
Parse.Cloud.define('postUpdateNotes', async request => {
  const post = await getPost(request.params.postId);
  const notes = (request.params.notes || []).map(note => '#' + String(note).toLowerCase().replace(/#/g, ''));
  post.addAllUnique('hashnotes', notes);
  post.set('noteCount', await count('PostNote', 'post', post));
  await post.save(null, M);
}, LOGGED_IN);

Parse.Cloud.define('updateInspiredPostCount', async request => {
  const post = await getPost(request.params.postId);
  const inspiredByCount = await count('Post', 'inspiredByPost', post);
  post.set('meTooStoryCount', inspiredByCount);
  await post.save(null, M);
  await notifyOwner(post, INSPIRED, { inspiredByCount });
}, LOGGED_IN);

// SetPostPrivate and SetPostPublic: the caller's own post becomes private or public.
const setPrivate = isPrivate => async request => {
  const post = await getOwnPost(request);
  post.set('isPrivate', isPrivate);
  await post.save(null, M);
};
Parse.Cloud.define('postSetPrivate', setPrivate(true), LOGGED_IN);
Parse.Cloud.define('postSetPublic', setPrivate(false), LOGGED_IN);

// Deletes posts with the rows that point at them; posts they inspired lose the link.
async function deletePosts(posts) {
  for (const className of POST_ROWS) {
    const rows = await new Parse.Query(className).containedIn('post', posts).findAll(M);
    await Parse.Object.destroyAll(rows, M);
  }
  const inspired = await new Parse.Query(Post).containedIn('inspiredByPost', posts).findAll(M);
  inspired.forEach(post => post.unset('inspiredByPost'));
  await Parse.Object.saveAll(inspired, M);
  await Parse.Object.destroyAll(posts, M);
}

Parse.Cloud.define('deletePost', async request => {
  await deletePosts([await getOwnPost(request)]);
}, LOGGED_IN);

Parse.Cloud.define('hidePost', async request => {
  request.user.addUnique('postsHidden', request.params.postId);
  await request.user.save(null, M);
}, LOGGED_IN);

Parse.Cloud.define('blockAuthor', async request => {
  request.user.addUnique('authorsBlocked', Parse.User.createWithoutData(request.params.userId));
  await request.user.save(null, M);
}, LOGGED_IN);

// Deletes the caller with their posts, their rows on other posts and their sessions.
Parse.Cloud.define('deleteAccount', async request => {
  const user = request.user;
  await deletePosts(await new Parse.Query(Post).equalTo('user', user).findAll(M));
  for (const className of POST_ROWS.concat('_Session')) {
    const rows = await new Parse.Query(className).equalTo('user', user).findAll(M);
    await Parse.Object.destroyAll(rows, M);
  }
  await user.destroy(M);
}, LOGGED_IN);
