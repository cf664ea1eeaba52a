// Plain page for the --server API: every button sends its request with the page's token and
// shows the JSON answer (or the error) below.
const token = new URLSearchParams(location.search).get('token') || '';
const out = document.getElementById('out');

function fields(spec) {
  const body = {};
  (spec || '').split(',').filter(Boolean).forEach(pair => {
    const [key, id] = pair.includes('=') ? pair.split('=') : [pair, pair];
    const value = document.getElementById(id).value;
    body[key] = /^\d+$/.test(value) && key === 'id' ? Number(value) : value;
  });
  return body;
}

async function send(method, path, body) {
  const res = await fetch(path, {
    method,
    headers: {'X-Clarity-Token': token, 'Content-Type': 'application/json'},
    body: method === 'POST' ? JSON.stringify(body) : undefined
  });
  const text = await res.text();
  out.textContent = res.status + ' ' + path + '\n' + text;
  return res;
}

document.querySelectorAll('button').forEach(button => button.addEventListener('click', () => {
  if (button.dataset.get) {
    send('GET', button.dataset.get);
  } else {
    send('POST', button.dataset.post, fields(button.dataset.fields));
  }
}));

send('GET', '/api/state').then(res => res.json()).then(state => {
  document.getElementById('nickname').value = state.config.nickname || '';
  document.getElementById('backendUrl').value = state.config.backendUrl || '';
}).catch(() => {});
