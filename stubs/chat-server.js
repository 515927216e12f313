// Stands in for the SeldaNo chat server (REST + Socket.IO on 127.0.0.1:8481): users, professionals,
// rooms and their messages, kept in memory from chat-server-data.json; /admin/... lets tests act as the professional.
const fs = require('fs');
const path = require('path');
const http = require('http');
const crypto = require('crypto');
const express = require('express');
const { Server } = require('socket.io');

const PORT = 8481;
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'chat-server-data.json'), 'utf8'));

// Message status: 1 sent (stored), 2 received by the other side's device, 3 read.
const SENT = 1, RECEIVED = 2, READ = 3;

const users = {};          // user token -> user (kept as the same object across resets: medical-history.js holds it)
let sessions = new Map();  // session token -> user token
let professionals = [];
let rooms = [];            // { id, user, professional, messages: [] }
let uploads = new Map();   // upload id -> { name, type, data }
let listRequests = [];     // arguments of every "message list" request, for tests
let nextMessage = 1;

function reset() {
  for (const token of Object.keys(users)) delete users[token];
  seed.users.forEach((user) => { users[user.token] = { ...user }; });
  sessions = new Map();
  professionals = seed.professionals.map((professional) => ({ ...professional }));
  rooms = [];
  let nextRoom = 1;
  for (const user of seed.users) {
    for (const professional of professionals) {
      rooms.push({ id: nextRoom++, user: user.token, professional: professional.hash, messages: [] });
    }
  }
  nextMessage = 1;
  const today = new Date();
  for (const message of seed.messages) {
    const [hours, minutes] = message.at.split(':').map(Number);
    roomOf(message.user, message.professional).messages.push({
      messageId: 'seed-' + nextMessage++, fromUser: message.fromUser, type: 'text', string: message.string,
      time: new Date(today.getFullYear(), today.getMonth(), today.getDate() - message.daysAgo, hours, minutes).getTime(),
      status: message.status,
    });
  }
  uploads = new Map();
  listRequests = [];
}

const roomOf = (user, hash) => rooms.find((room) => room.user === user && room.professional === hash);
const professionalOf = (hash) => professionals.find((professional) => professional.hash === hash);
const unread = (room) => room.messages.filter((m) => !m.fromUser && m.status !== READ).length;

// The app's requests: header apiKey on all, a session token from POST /v1/auth on the rest.
function checkApiKey(req, res, next) {
  if (req.get('apiKey') !== seed.apiKey) return res.status(401).json({ error: 'invalid api key' });
  next();
}

function auth(req, res, next) {
  checkApiKey(req, res, () => {
    const match = /^Bearer\s+(\S+)$/.exec(req.get('Authorization') || '');
    const user = match && users[sessions.get(match[1])];
    if (!user) return res.status(401).json({ error: 'invalid session' });
    req.user = user;
    req.sessionToken = match[1];
    next();
  });
}

reset();
const app = express();
const server = http.createServer(app);
const io = new Server(server);

app.post('/v1/auth', checkApiKey, express.json(), (req, res) => {
  const token = (req.body || {}).user_token;
  if (!users[token]) return res.status(401).json({ error: 'unknown user token' });
  const session = crypto.randomBytes(16).toString('hex');
  sessions.set(session, token);
  res.json({ session_token: session });
});

app.delete('/v1/auth', auth, (req, res) => {
  sessions.delete(req.sessionToken);
  io.in('session:' + req.sessionToken).disconnectSockets();
  res.json({ ok: true });
});

app.get('/v1/professionals', auth, (req, res) => {
  res.json({
    professionals: professionals.map((professional) => {
      const room = roomOf(req.user.token, professional.hash);
      return { ...professional, room_id: room.id, unread: unread(room) };
    }),
  });
});

// A file or image the user sends: stored as is and served back by URL (the image is its own thumbnail).
app.post('/v1/rooms/:roomId/files', auth, express.raw({ type: () => true, limit: '20mb' }), (req, res) => {
  const room = rooms.find((r) => String(r.id) === req.params.roomId && r.user === req.user.token);
  if (!room) return res.status(404).json({ error: 'no such room' });
  const id = crypto.randomBytes(12).toString('hex');
  const name = req.query.name || 'file';
  uploads.set(id, { name, type: req.get('Content-Type') || 'application/octet-stream', data: req.body });
  res.status(201).json({ url: `http://${req.get('host')}/uploads/${id}/${encodeURIComponent(name)}` });
});

app.get('/uploads/:id/:name', (req, res) => {
  const upload = uploads.get(req.params.id);
  if (!upload) return res.status(404).end();
  res.type(upload.type).send(upload.data);
});

require('./medical-history')(app, auth, users);

// Socket.IO: the handshake carries { apiKey, token } (the session token) in its auth.
io.use((socket, next) => {
  const { apiKey, token } = socket.handshake.auth || {};
  const user = apiKey === seed.apiKey && users[sessions.get(token)];
  if (!user) return next(new Error('unauthorized'));
  socket.data.user = user;
  socket.join(['user:' + user.token, 'session:' + token]);
  next();
});

const doctorList = () => professionals.map(({ id, hash, name, status }) => ({ id, hash, name, status }));

// What the sender learns of its own message: status, time and the stored file fields.
function statusOf(message) {
  const fields = { messageId: message.messageId, status: message.status, time: message.time };
  ['thumbUrl', 'imageUrl', 'imageWidth', 'imageHeight', 'fileUrl', 'fileName', 'fileSize'].forEach((key) => {
    if (message[key] !== undefined) fields[key] = message[key];
  });
  return fields;
}

io.on('connection', (socket) => {
  const user = socket.data.user;
  socket.emit('doctor list', doctorList());

  socket.on('enter room', (hash) => {
    const room = roomOf(user.token, hash);
    if (!room) return;
    socket.join('room:' + room.id);
    // Entering the room shows the professional's messages: they count as read.
    room.messages.forEach((m) => { if (!m.fromUser) m.status = READ; });
    socket.emit('enter room', room.id);
  });

  socket.on('message list', (roomId, limit, firstMessageId, direction) => {
    listRequests.push([roomId, limit, firstMessageId, direction]);
    const room = rooms.find((r) => r.id === roomId && r.user === user.token);
    if (!room) return;
    const all = room.messages;
    const anchor = firstMessageId == null ? -1 : all.findIndex((m) => m.messageId === firstMessageId);
    // The latest page, or with a known anchor the page older than it
    const page = anchor < 0 ? all.slice(-limit) : all.slice(Math.max(0, anchor - limit), anchor);
    socket.emit('message list', page.map((m) => ({ ...m, roomId: room.id })));
  });

  socket.on('chat message', (body) => {
    const room = body && rooms.find((r) => r.id === body.roomId && r.user === user.token);
    if (!room || !body.messageId) return;
    const message = { messageId: String(body.messageId), fromUser: true, type: body.type || 'text', time: Date.now(), status: SENT };
    if (message.type === 'text') message.string = String(body.string || '');
    if (message.type === 'image') {
      Object.assign(message, { imageUrl: body.imageUrl, thumbUrl: body.imageUrl, imageWidth: body.imageWidth, imageHeight: body.imageHeight });
    }
    if (message.type === 'file') {
      Object.assign(message, { fileUrl: body.fileUrl, fileName: body.fileName, fileSize: body.fileSize });
    }
    room.messages.push(message);
    socket.emit('message status', statusOf(message));
    // An online professional's device gets it at once.
    if (professionalOf(room.professional).status === 'online') {
      message.status = RECEIVED;
      io.to('user:' + user.token).emit('message status', { messageId: message.messageId, status: RECEIVED });
    }
  });
});

// The professional's side and inspection, for tests. Bodies: { "user": <user token>, ... }.
const admin = express.Router();
admin.use(express.json());

function adminRoom(req, res) {
  const professional = professionalOf(req.params.hash);
  const room = professional && roomOf(req.body.user || req.query.user, professional.hash);
  if (!room) res.status(404).json({ error: 'unknown professional or user' });
  return room;
}

admin.post('/reset', (req, res) => { reset(); io.disconnectSockets(); res.json({ ok: true }); });

admin.post('/professionals/:hash/messages', (req, res) => {
  const room = adminRoom(req, res);
  if (!room) return;
  const message = { messageId: 'm' + nextMessage++, fromUser: false, type: 'text', string: String(req.body.string || ''), time: Date.now(), status: SENT };
  room.messages.push(message);
  // Shown at once to a user who is in the room: then it is read.
  const inRoom = io.sockets.adapter.rooms.get('room:' + room.id);
  if (inRoom && inRoom.size > 0) message.status = READ;
  io.to('room:' + room.id).emit('chat message', { ...message, roomId: room.id });
  res.status(201).json(message);
});

admin.post('/professionals/:hash/typing', (req, res) => {
  const room = adminRoom(req, res);
  if (!room) return;
  io.to('user:' + room.user).emit('typing', room.id);
  res.json({ ok: true });
});

admin.post('/professionals/:hash/stop-typing', (req, res) => {
  const room = adminRoom(req, res);
  if (!room) return;
  io.to('user:' + room.user).emit('stop typing', room.id);
  res.json({ ok: true });
});

// { "status": "online" | "offline" }; going online delivers what users sent meanwhile.
admin.post('/professionals/:hash/status', (req, res) => {
  const professional = professionalOf(req.params.hash);
  if (!professional || !['online', 'offline'].includes(req.body.status)) return res.status(400).json({ error: 'bad request' });
  professional.status = req.body.status;
  if (professional.status === 'online') {
    rooms.filter((room) => room.professional === professional.hash).forEach((room) => {
      room.messages.filter((m) => m.fromUser && m.status === SENT).forEach((m) => {
        m.status = RECEIVED;
        io.to('user:' + room.user).emit('message status', { messageId: m.messageId, status: RECEIVED });
      });
    });
  }
  io.emit('doctor list', doctorList());
  res.json(professional);
});

// The professional reads the conversation: the user's messages become read.
admin.post('/professionals/:hash/read', (req, res) => {
  const room = adminRoom(req, res);
  if (!room) return;
  room.messages.filter((m) => m.fromUser && m.status !== READ).forEach((m) => {
    m.status = READ;
    io.to('user:' + room.user).emit('message status', { messageId: m.messageId, status: READ });
  });
  res.json({ ok: true });
});

// The room's messages (what the user sent) and the message list requests it got.
admin.get('/professionals/:hash/room', (req, res) => {
  const room = adminRoom(req, res);
  if (!room) return;
  res.json({ id: room.id, messages: room.messages, listRequests: listRequests.filter((args) => args[0] === room.id) });
});

admin.get('/sessions', (req, res) => res.json({ users: [...sessions.values()] }));

app.use('/admin', admin);

server.listen(PORT, '127.0.0.1', () => console.log('chat server on http://127.0.0.1:' + PORT));
