'use strict';
// Makes an "old user" (a user of the app's previous version) for the old-group migration and
// the Facebook old-user path, on the running backend, with the master key:
//   node backend/seed-old-user.js EMAIL [PASSWORD]
// creates a verified user EMAIL with a v2_id, a friend who shares an old group with them
// (is_retrived false, both members visible), and writes that group's old payments (one expense
// split between both, one transfer) to data/old-payments/<groupId>.json, which the config-API
// stand-in answers on POST /apiv1/api/payment. Prints the ids as JSON.
const fs = require('fs');
const path = require('path');
const https = require('https');

const DATA = path.join(__dirname, '..', 'data');
const CA = fs.readFileSync(path.join(DATA, 'tls', 'ca.crt'));
const [email, password = 'secret123'] = process.argv.slice(2);
if (!email) { console.error('usage: node backend/seed-old-user.js EMAIL [PASSWORD]'); process.exit(2); }

function parse(method, route, body) {
  return new Promise((resolve, reject) => {
    const req = https.request(`https://localhost:28443/parse/${route}`, {
      method, ca: CA,
      headers: { 'X-Parse-Application-Id': 'costsplit-app', 'X-Parse-Master-Key': 'costsplit-master-key', 'Content-Type': 'application/json' },
    }, res => {
      let text = '';
      res.on('data', c => { text += c; }).on('end', () => {
        const json = JSON.parse(text);
        res.statusCode < 300 ? resolve(json) : reject(new Error(`${method} ${route}: ${text}`));
      });
    });
    req.on('error', reject);
    req.end(JSON.stringify(body));
  });
}
const pointer = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const publicAcl = { '*': { read: true, write: true } };

async function main() {
  const v2 = 1000 + Math.floor(Math.random() * 9000);
  const friendEmail = email.replace('@', `+friend${v2}@`);
  const user = await parse('POST', 'users', { username: email, email, password, name: 'Old User', mobile: '9876543210', v2_id: v2, ACL: publicAcl });
  const friend = await parse('POST', 'users', { username: friendEmail, email: friendEmail, password: '222222', name: 'Old Friend', v2_id: v2 + 1, ACL: publicAcl });
  // parse-server sets emailVerified false on sign-up (and mails a link); the master key may set it.
  for (const u of [user, friend]) await parse('PUT', `users/${u.objectId}`, { emailVerified: true });
  const group = await parse('POST', 'classes/groups', {
    name: 'Goa trip (old app)', currency: '₹', is_sharing: true, share_code: 100000 + v2, icon: '', is_retrived: false,
    user_id: pointer('_User', user.objectId), ACL: publicAcl,
  });
  for (const member of [user, friend]) {
    await parse('POST', 'classes/group_members', {
      user_id: pointer('_User', member.objectId), group_id: pointer('groups', group.objectId),
      weight: 1, is_notification: true, is_user_visible: true, ACL: publicAcl,
    });
  }
  const day = Date.UTC(2019, 4, 1);
  const results = [
    { old_id: `${v2}01`, group_id: group.objectId, added_by: user.objectId, pay_by_id: user.objectId,
      amount: '1200.50', date: String(day), description: 'Hotel', icon: '', payment_type: '0', receiver_id: '', sender_id: '',
      weight_details: [{ id: user.objectId, weight: '1' }, { id: friend.objectId, weight: '1' }] },
    { old_id: `${v2}02`, group_id: group.objectId, added_by: friend.objectId, pay_by_id: friend.objectId,
      amount: '300', date: String(day + 86400000), description: 'Paid back', icon: '', payment_type: '1',
      receiver_id: user.objectId, sender_id: friend.objectId, weight_details: [] },
  ];
  fs.mkdirSync(path.join(DATA, 'old-payments'), { recursive: true });
  fs.writeFileSync(path.join(DATA, 'old-payments', `${group.objectId}.json`), JSON.stringify({ results }, null, 2));
  console.log(JSON.stringify({ email, password, v2_id: v2, userId: user.objectId, friendEmail, friendId: friend.objectId, groupId: group.objectId }));
}

main().catch(err => { console.error(err.message); process.exit(1); });
