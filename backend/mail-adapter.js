'use strict';
// Stand-in for a real e-mail service (parse-server's emailAdapter): every mail the backend would
// send (verification, password reset) becomes one JSON file in a folder (data/mail), with the link.
// File name: <epochMillis>-<seq>-<kind>-<to>.json, kind = verify | reset | mail. Written to a
// dot-file first and renamed, so a reader never sees half a mail. A person or a test "clicks" the
// link by fetching it (curl --cacert data/tls/ca.crt "<link>").
const fs = require('fs');
const path = require('path');

let seq = 0;

module.exports = function FileMailAdapter(options) {
  const dir = path.resolve((options && options.dir) || './mail');
  fs.mkdirSync(dir, { recursive: true });

  function write(kind, mail) {
    const to = String(mail.to || 'unknown').replace(/[^A-Za-z0-9@._-]/g, '_');
    const name = `${Date.now()}-${String(++seq).padStart(5, '0')}-${kind}-${to}.json`;
    const tmp = path.join(dir, `.${name}.tmp`);
    fs.writeFileSync(tmp, JSON.stringify({ kind, ...mail }, null, 2));
    fs.renameSync(tmp, path.join(dir, name));
    return Promise.resolve();
  }

  const linkMail = (kind, subject, what) => ({ link, appName, user }) => {
    const to = user.get('email');
    return write(kind, {
      to, username: user.get('username'), appName, link,
      subject: `${subject} ${appName}`,
      text: `Click here to ${what} with ${appName}:\n${link}`,
    });
  };

  return {
    sendMail: ({ to, subject, text }) => write('mail', { to, subject, text }),
    sendVerificationEmail: linkMail('verify', 'Please verify your e-mail for', 'confirm your e-mail'),
    sendPasswordResetEmail: linkMail('reset', 'Password Reset for', 'reset your password'),
  };
};
