// Cloud code of the app's backend. ChatPMActivity's moderator actions act as the other user
// through that user's session token, which parse-server never returns: here a moderator (a user
// whose admin is true) gets each found user's current session token on _User queries; nobody
// else does. Needs directAccess: false, and _finishFetch because sessionToken is read-only.
Parse.Cloud.afterFind(Parse.User, async (req) => {
  if (!req.user || req.user.get('admin') !== true) return req.objects;
  for (const u of req.objects) {
    const s = await new Parse.Query(Parse.Session).equalTo('user', u).descending('createdAt').first({ useMasterKey: true });
    if (s) u._finishFetch({ sessionToken: s.get('sessionToken') });
  }
  return req.objects;
});
