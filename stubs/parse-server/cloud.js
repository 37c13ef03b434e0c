// Stands in for the maker's cloud code and for the device itself, which reads its commands from the Remi row.
const RELAY_PORT = parseInt(process.env.RELAY_PORT || '5555', 10);
const master = { useMasterKey: true };
const later = fn => setTimeout(() => fn().catch(console.error), 300);

module.exports = mailer => {
  Parse.Cloud.define('sendWelcomeMail', async ({ params }) => {
    await mailer.sendMail({ to: params.email, subject: 'Welcome', text: 'Your device is paired.' });
    return 'sent';
  });

  Parse.Cloud.define('sendRatingEmail', async ({ params }) => {
    await mailer.sendMail({ to: params.email, subject: `Rating ${params.rating}`, text: `Locale: ${params.locale}` });
    return 'sent';
  });

  Parse.Cloud.define('startAudioCall', async ({ params, user }) => {
    const call = new Parse.Object('Audio_Call');
    call.set('REMI', Parse.Object.extend('Remi').createWithoutData(params.remiId));
    call.set('ip', '127.0.0.1');
    call.set('port', RELAY_PORT);
    call.set('callState', false);
    call.setACL(new Parse.ACL(user));
    return call.save(null, master);
  });

  // The device takes the command, reports what it was asked for, and clears it.
  Parse.Cloud.afterSave('Remi', ({ object }) => {
    const cmd = object.get('cmd');
    if (cmd) later(() => {
      const remi = Parse.Object.extend('Remi').createWithoutData(object.id);
      if (cmd.startsWith('push_rssi:')) remi.set('rssi', -60);
      if (cmd.startsWith('sync_sounds:')) remi.set('soundsSync', 1);
      remi.set('cmd', '');
      return remi.save(null, master);
    });
  });

  // The device acknowledges a saved alarm or nap on its row.
  const acknowledge = key => ({ object }) => {
    later(() => object.get('remi').set(key, object.id).save(null, master));
  };
  Parse.Cloud.afterSave('Event', acknowledge('eventSaved'));
  Parse.Cloud.afterSave('Nap', acknowledge('napSaved'));
};
