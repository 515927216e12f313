// Stands in for the company's configuration server (HTTP 8480: /api/configuration and the web app page)
// and its app log server (HTTPS 8443: /api/applog).
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const express = require('express');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'config-server-data.json'), 'utf8'));
let rows = seed.configuration;
let logs = [];
let requests = [];

// Basic auth against the seed's user and password
function auth(req, res, next) {
    const header = (req.get('Authorization') || '').trim();
    const match = /^Basic\s+(\S+)$/.exec(header);
    const creds = match ? Buffer.from(match[1], 'base64').toString('utf8') : '';
    if (creds !== seed.user + ':' + seed.password) {
        return res.status(401).json({ error: 'unauthorized' });
    }
    next();
}

const app = express();
app.use(express.json({ type: () => true }));
// Every request but the admin ones is kept, with its headers, for /admin/requests
app.use((req, res, next) => {
    if (!req.path.startsWith('/admin/')) requests.push({ method: req.method, path: req.path, headers: req.headers });
    next();
});

app.get('/api/configuration', auth, (req, res) => {
    const cia = req.get('CIA');
    res.json({ Data: cia ? rows.filter(row => row.NOMCIA === cia) : rows });
});

app.use('/app', express.static(path.join(__dirname, 'app')));

app.get('/admin/logs', (req, res) => res.json(logs));
app.get('/admin/requests', (req, res) => res.json(requests));
// The company changes its configuration: the body is the new list of rows
app.put('/admin/configuration', (req, res) => {
    rows = req.body;
    res.json({ ok: true });
});
app.post('/admin/reset', (req, res) => {
    rows = seed.configuration;
    logs = [];
    requests = [];
    res.json({ ok: true });
});

const logApp = express();
logApp.use(express.json({ type: () => true }));
logApp.post('/api/applog', auth, (req, res) => {
    logs.push(req.body);
    res.json({ ok: true });
});

http.createServer(app).listen(8480, '127.0.0.1', () => console.log('config server on 8480'));
https.createServer({
    cert: fs.readFileSync(path.join(__dirname, 'tls', 'cert.pem')),
    key: fs.readFileSync(path.join(__dirname, 'tls', 'key.pem'))
}, logApp).listen(8443, '127.0.0.1', () => console.log('log server on 8443'));
