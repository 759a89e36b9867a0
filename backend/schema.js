'use strict';
// Every class and field the app reads or writes (from src/main/java), made to exist at startup
// with the master key. Needed because the Postgres adapter finds no rows for a test on a column
// that was never written (e.g. whereEqualTo("get_by_id", null)), while Mongo would. Class-level
// permissions stay Parse's default (public), so the app may still add a field this list misses;
// only `currency` is read-only for clients. Also seeds the `currency` rows when the class is empty.
const ptr = targetClass => ({ type: 'Pointer', targetClass });
const S = { type: 'String' };
const N = { type: 'Number' };
const B = { type: 'Boolean' };

const CLASSES = {
  // v2_id marks a user of the app's old version ("old user"): LoginActivity sends a user with
  // getNumber("v2_id") != null to the old-group migration, so it is a Number.
  _User: { name: S, mobile: S, icon: S, firebase_token: S, v2_id: N, device_type: S },
  groups: {
    name: S, currency: S, is_sharing: B, share_code: N, user_id: ptr('_User'), icon: S, is_retrived: B,
  },
  group_members: {
    user_id: ptr('_User'), group_id: ptr('groups'), weight: N, is_notification: B, is_user_visible: B,
  },
  payments: {
    date: { type: 'Date' }, amount: N, icon: S, description: S, group_id: ptr('groups'),
    added_by: ptr('_User'), pay_by_id: ptr('_User'), get_by_id: ptr('_User'), weight: { type: 'Array' },
  },
  currency: { code: S, name: S, symbol: S },
};

const READ_ONLY = {
  find: { '*': true }, count: { '*': true }, get: { '*': true },
  create: {}, update: {}, delete: {}, addField: {}, protectedFields: {},
};
const CLP = { currency: READ_ONLY };

// [code, name, symbol]; symbols are unique because the app looks a currency up by its symbol.
const CURRENCIES = [
  ['INR', 'Indian Rupee', '₹'], ['USD', 'US Dollar', '$'], ['EUR', 'Euro', '€'],
  ['GBP', 'British Pound', '£'], ['JPY', 'Japanese Yen', '¥'], ['CNY', 'Chinese Yuan', 'CN¥'],
  ['AUD', 'Australian Dollar', 'A$'], ['CAD', 'Canadian Dollar', 'CA$'], ['CHF', 'Swiss Franc', 'CHF'],
  ['SGD', 'Singapore Dollar', 'S$'], ['HKD', 'Hong Kong Dollar', 'HK$'], ['NZD', 'New Zealand Dollar', 'NZ$'],
  ['AED', 'UAE Dirham', 'AED'], ['SAR', 'Saudi Riyal', 'SR'], ['ZAR', 'South African Rand', 'R'],
  ['BRL', 'Brazilian Real', 'R$'], ['MXN', 'Mexican Peso', 'MX$'], ['RUB', 'Russian Ruble', '₽'],
  ['KRW', 'South Korean Won', '₩'], ['THB', 'Thai Baht', '฿'], ['SEK', 'Swedish Krona', 'kr'],
  ['PKR', 'Pakistani Rupee', '₨'], ['BDT', 'Bangladeshi Taka', '৳'], ['NPR', 'Nepalese Rupee', 'रू'],
  ['IDR', 'Indonesian Rupiah', 'Rp'], ['MYR', 'Malaysian Ringgit', 'RM'], ['PHP', 'Philippine Peso', '₱'],
];

/** Creates missing classes and fields (never changes or drops existing ones), then seeds currency. */
async function ensureSchema(Parse) {
  for (const [className, fields] of Object.entries(CLASSES)) {
    const schema = new Parse.Schema(className);
    const existing = await schema.get().then(s => s.fields, () => null);
    const missing = Object.entries(fields).filter(([name]) => !existing || !existing[name]);
    if (existing && missing.length === 0) continue;
    for (const [name, f] of missing) {
      if (f.type === 'Pointer') schema.addPointer(name, f.targetClass);
      else schema.addField(name, f.type);
    }
    if (!existing && CLP[className]) schema.setCLP(CLP[className]);
    await (existing ? schema.update() : schema.save());
  }
  // (not count(): on Postgres an unfiltered count is the planner's estimate, 0 before ANALYZE)
  const seeded = await new Parse.Query('currency').first({ useMasterKey: true });
  if (!seeded) {
    const rows = CURRENCIES.map(([code, name, symbol]) => new Parse.Object('currency', { code, name, symbol }));
    await Parse.Object.saveAll(rows, { useMasterKey: true });
  }
  return { classes: Object.keys(CLASSES), currencies: seeded ? 'kept' : `${CURRENCIES.length} seeded` };
}

module.exports = { CLASSES, CURRENCIES, ensureSchema };
