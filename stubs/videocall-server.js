// Stands in for the video-call provider's customer, consultations and notifications servers (HTTP 8482),
// with /admin/... endpoints through which a test acts as the professional and reads what arrived.
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const express = require('express');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'videocall-server-data.json'), 'utf8'));
// The host app and the chat use the same user tokens
const users = JSON.parse(fs.readFileSync(path.join(__dirname, 'chat-server-data.json'), 'utf8')).users;

const OPEN = ['requested', 'assigned', 'calling', 'in_call'];
let state;

function reset() {
    state = {
        installations: {},   // guid -> installation
        sessions: {},        // access token -> user token
        consultations: [],
        calls: [],           // { id, consultation_id, session_id, token_id, status }
        errors: [],          // { side, consultation_id, data }
        nextConsultationId: 100,
        nextCallId: 500,
    };
}
reset();

const now = () => new Date().toISOString();
const token = () => crypto.randomBytes(16).toString('hex');

function apiKey(req, res, next) {
    if (req.get('apiKey') !== seed.apiKey) return res.status(401).json({ error: 'invalid api key' });
    next();
}

function auth(req, res, next) {
    const match = /^Bearer (\S+)$/.exec(req.get('Authorization') || '');
    const userToken = match && state.sessions[match[1]];
    if (!userToken) return res.status(401).json({ error: 'unauthorized' });
    req.userToken = userToken;
    next();
}

function openConsultation(userToken) {
    return state.consultations.find(c => c.user_token === userToken && OPEN.includes(c.status));
}

function professional(hash) {
    return seed.professionals.find(p => p.hash === hash);
}

// The consultation as the API shows it (without the owner's token)
function view(c) {
    const { user_token, ...shown } = c;
    return shown;
}

function callOf(c) {
    return state.calls.filter(v => v.consultation_id === c.id).pop();
}

// Push data as the app receives it: the FCM data map, whose "data" entry is a JSON string
function push(body) {
    return { data: JSON.stringify(body) };
}

function pushProfessional(c) {
    const p = professional(c.professional_hash);
    return { name: p.name, description: p.description, avatar: p.avatar };
}

const app = express();
app.use(express.json({ type: () => true }));

// Customer server

app.post('/api/v3/installations', apiKey, (req, res) => {
    const q = req.query;
    if (!q.installation_guid || q.os_name !== 'android') return res.status(422).json({ error: 'invalid installation' });
    const installation = {
        installation_guid: q.installation_guid, os_name: q.os_name, os_version: q.os_version,
        app_version: q.app_version, device_id: q.device_id || null, device_model: q.device_model,
        language_code: q.language_code || null, country_code: q.country_code || null,
        referrer: q.referrer || null, created_at: now(), updated_at: now(),
    };
    state.installations[q.installation_guid] = installation;
    res.status(201).json(installation);
});

app.post('/api/v3/auth/login', apiKey, (req, res) => {
    const user = users.find(u => u.token === req.query.user_token);
    if (!user) return res.status(401).json({ error: 'unknown user token' });
    if (!state.installations[req.query.installation_guid]) return res.status(422).json({ error: 'unknown installation' });
    const accessToken = token();
    state.sessions[accessToken] = user.token;
    res.json({
        access_token: accessToken, token_type: 'Bearer', session_token: token(),
        profile: { features: { video_call: seed.videoCallUsers.includes(user.token) } },
    });
});

// Consultations server

app.get('/customers/v1/video-consultations/current', auth, (req, res) => {
    const c = openConsultation(req.userToken);
    if (!c) return res.json({ data: null });
    const call = c.status === 'calling' || c.status === 'in_call' ? callOf(c) : null;
    res.json({
        data: {
            video_consultation: view(c),
            professional: c.professional_hash ? pushProfessional(c) : null,
            tokbox: call ? { video_call_id: call.id, session_id: call.session_id, token_id: call.token_id } : null,
        },
    });
});

app.post('/customers/v1/video-consultations', auth, (req, res) => {
    if (openConsultation(req.userToken)) return res.status(409).json({ error: 'a consultation is already open' });
    const c = {
        id: state.nextConsultationId++, status: 'requested', professional_hash: null,
        room_id: 'room-' + token().slice(0, 8), customer_hash: 'customer-' + req.userToken,
        assigned_at: null, cancelled_at: null, finished_at: null, workflow: 'on_demand',
        user_token: req.userToken, component: req.body.component, version: req.body.version,
    };
    state.consultations.push(c);
    res.status(201).json({ data: view(c) });
});

app.put('/customers/v1/video-consultations/:id/cancel', auth, (req, res) => {
    const c = state.consultations.find(c => c.id === Number(req.params.id) && c.user_token === req.userToken);
    if (!c) return res.status(404).json({ error: 'unknown consultation' });
    if (!OPEN.includes(c.status)) return res.status(409).json({ error: 'consultation is ' + c.status });
    c.status = 'cancelled';
    c.cancelled_at = now();
    c.cancelled_by = 'customer';
    res.status(204).end();
});

function customerCall(req, res) {
    const call = state.calls.find(v => v.id === Number(req.params.id));
    const c = call && state.consultations.find(c => c.id === call.consultation_id);
    if (!c || c.user_token !== req.userToken) {
        res.status(404).json({ error: 'unknown video call' });
        return null;
    }
    return { call, c };
}

app.post('/customers/v1/video-calls/:id/pick-up', auth, (req, res) => {
    const found = customerCall(req, res);
    if (!found) return;
    if (found.c.status !== 'calling') return res.status(409).json({ error: 'consultation is ' + found.c.status });
    found.c.status = 'in_call';
    found.call.status = 'in_call';
    found.call.picked_up_at = now();
    res.status(204).end();
});

app.post('/customers/v1/video-calls/:id/hang-up', auth, (req, res) => {
    const found = customerCall(req, res);
    if (!found) return;
    if (!['calling', 'in_call'].includes(found.c.status)) return res.status(409).json({ error: 'consultation is ' + found.c.status });
    found.c.status = 'finished';
    found.c.finished_at = now();
    found.call.status = 'finished';
    found.call.hung_up_by = 'customer';
    res.status(204).end();
});

function errorReport(side) {
    return (req, res) => {
        const c = state.consultations.find(c => c.id === Number(req.params.id) && c.user_token === req.userToken);
        if (!c) return res.status(404).json({ error: 'unknown consultation' });
        const data = req.body && req.body.data;
        if (!data || !data.scope || typeof data.errorCode !== 'number') return res.status(422).json({ error: 'invalid error report' });
        state.errors.push({ side, consultation_id: c.id, data });
        res.status(201).json({});
    };
}
app.post('/customers/v1/video-consultations/:id/error', auth, errorReport('customer'));
app.post('/professionals/v1/video-consultations/:id/error', auth, errorReport('professional'));

// Admin: the test acts as the professional. Each body names the customer as {"user_token": "..."}.

function adminConsultation(req, res) {
    const c = openConsultation(req.body.user_token);
    if (!c) res.status(404).json({ error: 'no open consultation for this user' });
    return c;
}

app.post('/admin/assign', (req, res) => {
    const c = adminConsultation(req, res);
    if (!c) return;
    const p = professional(req.body.professional_hash || seed.professionals[0].hash);
    if (!p) return res.status(404).json({ error: 'unknown professional' });
    c.status = 'assigned';
    c.professional_hash = p.hash;
    c.assigned_at = now();
    res.json(push({ module: 'consultations', type: 'video_consultation:assigned', deep_link: 'consultations/' + c.id, professional: pushProfessional(c) }));
});

app.post('/admin/call', (req, res) => {
    const c = adminConsultation(req, res);
    if (!c) return;
    if (c.status !== 'assigned') return res.status(409).json({ error: 'consultation is ' + c.status });
    const call = { id: state.nextCallId++, consultation_id: c.id, session_id: 'session-' + token().slice(0, 12), token_id: 'T1==' + token(), status: 'calling' };
    state.calls.push(call);
    c.status = 'calling';
    const p = pushProfessional(c);
    res.json(push({
        module: 'consultations', type: 'video_call:calling', deep_link: 'consultations/' + c.id,
        message: { title: 'Videollamada', body: p.name + ' te está llamando' },
        tokbox: { token_id: call.token_id, session_id: call.session_id, video_call_id: call.id },
        professional: p,
    }));
});

app.post('/admin/cancel', (req, res) => {
    const c = adminConsultation(req, res);
    if (!c) return;
    if (!c.professional_hash) return res.status(409).json({ error: 'no professional assigned' });
    c.status = 'cancelled';
    c.cancelled_at = now();
    c.cancelled_by = 'professional';
    res.json(push({ module: 'consultations', type: 'video_consultation:cancelled', deep_link: 'consultations/' + c.id, professional: pushProfessional(c) }));
});

app.get('/admin/state', (req, res) => res.json(state));

app.post('/admin/reset', (req, res) => {
    reset();
    res.json({});
});

app.listen(8482, '127.0.0.1', () => console.log('videocall server on 127.0.0.1:8482'));
