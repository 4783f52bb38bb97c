// Stand-in for the HTTP translation API that the app calls (GET ?key=&text=&lang=), which can't be
// reached here. It answers in that API's XML form, translating word by word from words.txt:
// lang=ur turns English into Urdu, lang=en Urdu into English; unknown words are kept as they are.
// A key that its settings don't list is refused with HTTP 403.
const fs = require('fs');
const path = require('path');

const toUrdu = new Map(), toEnglish = new Map();
for (const line of fs.readFileSync(path.join(__dirname, 'words.txt'), 'utf8').split('\n')) {
  if (!line.trim() || line.startsWith('#')) continue;
  const [en, ur] = line.split('\t').map((w) => w.trim());
  toUrdu.set(en.toLowerCase(), ur);
  toEnglish.set(ur, en);
}

const escape = (s) => s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');

function translate(text, lang) {
  const words = lang === 'ur' ? toUrdu : toEnglish;
  return text.split(/\s+/).filter(Boolean)
    .map((w) => words.get(lang === 'ur' ? w.toLowerCase() : w) || w).join(' ');
}

// keys: the accepted API keys
module.exports = (keys) => (req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const key = url.searchParams.get('key'), lang = url.searchParams.get('lang');
  if (url.pathname !== '/translate') { res.writeHead(404); return res.end(); }
  if (!keys.includes(key)) {
    res.writeHead(403, { 'Content-Type': 'text/xml; charset=utf-8' });
    return res.end('<?xml version="1.0" encoding="utf-8"?>\n<Error code="401" message="API key is invalid"/>');
  }
  const text = translate(url.searchParams.get('text') || '', lang);
  res.writeHead(200, { 'Content-Type': 'text/xml; charset=utf-8' });
  res.end(`<?xml version="1.0" encoding="utf-8"?>\n<Translation code="200" lang="${lang === 'ur' ? 'en-ur' : 'ur-en'}"><text>${escape(text)}</text></Translation>`);
};
