// Plain page for the --server API: every button sends its request with the page's token and
// shows the JSON answer (or the error) below. A data-link button shows a link to its GET instead.
const token = new URLSearchParams(location.search).get('token') || '';
const out = document.getElementById('out');
const link = document.getElementById('link');

function fields(spec) {
  const body = {};
  (spec || '').split(',').filter(Boolean).forEach(pair => {
    const [key, id] = pair.includes('=') ? pair.split('=') : [pair, pair];
    const input = document.getElementById(id);
    const value = input.type === 'checkbox' ? input.checked : input.value;
    body[key] = 'json' in input.dataset ? JSON.parse(value || 'null')
      : /^\d+$/.test(value) && key === 'id' ? Number(value) : value;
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
  return text;
}

document.querySelectorAll('button').forEach(button => button.addEventListener('click', () => {
  try {
    if (button.dataset.get) {
      send('GET', button.dataset.get);
    } else if (button.dataset.link) {
      link.href = button.dataset.link + '?' + new URLSearchParams({...fields(button.dataset.fields), token});
      link.textContent = link.href;
    } else {
      send('POST', button.dataset.post, fields(button.dataset.fields));
    }
  } catch (error) {
    out.textContent = String(error);
  }
}));

send('GET', '/api/state').then(text => {
  const state = JSON.parse(text);
  document.getElementById('nickname').value = state.config.nickname || '';
  document.getElementById('backendUrl').value = state.config.backendUrl || '';
}).catch(() => {});
