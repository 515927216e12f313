// Stands in for the chat server's medical history API: each user's medications, allergies,
// reports (with the PDF it serves) and referrals, kept in memory. Required by chat-server.js.
const express = require('express');
const crypto = require('crypto');

module.exports = (app, auth, users) => {
  const json = express.json();
  let histories = new Map(); // user token -> { medications, allergies, reports, referrals }
  let nextId = 1;

  const knownUser = (token) => typeof token === 'string' && Object.prototype.hasOwnProperty.call(users, token);
  const filled = (value) => typeof value === 'string' && value.trim() !== '';
  // The date form the app reads: yyyy-MM-dd'T'HH:mm:ss with a zone offset as +hhmm.
  const now = () => new Date().toISOString().replace(/\.\d{3}Z$/, '+0000');

  function history(token) {
    if (!histories.has(token)) {
      histories.set(token, { medications: [], allergies: [], reports: [], referrals: [] });
    }
    return histories.get(token);
  }

  // A one-page PDF whose page shows the report's title.
  function pdf(title) {
    const line = title.replace(/[\\()]/g, (c) => '\\' + c);
    const content = `BT /F1 18 Tf 72 720 Td (${line}) Tj ET`;
    const objects = [
      '<< /Type /Catalog /Pages 2 0 R >>',
      '<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
      '<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>',
      `<< /Length ${Buffer.byteLength(content, 'latin1')} >>\nstream\n${content}\nendstream`,
      '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>',
    ];
    let out = '%PDF-1.4\n';
    const offsets = objects.map((object, i) => {
      const offset = Buffer.byteLength(out, 'latin1');
      out += `${i + 1} 0 obj\n${object}\nendobj\n`;
      return offset;
    });
    const xref = Buffer.byteLength(out, 'latin1');
    out += `xref\n0 ${objects.length + 1}\n0000000000 65535 f \n`;
    out += offsets.map((offset) => `${String(offset).padStart(10, '0')} 00000 n \n`).join('');
    out += `trailer\n<< /Size ${objects.length + 1} /Root 1 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
    return Buffer.from(out, 'latin1');
  }

  const reportJson = (req, report) => ({
    id: report.id,
    title: report.title,
    created_at: report.created_at,
    pdf_url: `${req.protocol}://${req.get('host')}/files/medical-history/${report.key}.pdf`,
  });

  function addMedication(token, body, res) {
    if (!filled(body.name) || !filled(body.posology)) {
      return res.status(400).json({ error: 'name and posology are required' });
    }
    const medication = { id: nextId++, name: body.name, posology: body.posology, created_at: now() };
    history(token).medications.push(medication);
    res.status(201).json(medication);
  }

  // The app's side, for the authenticated user.
  app.get('/v1/medical-history/medications', auth, (req, res) => {
    res.json(history(req.user.token).medications);
  });

  app.get('/v1/medical-history/medications/:id', auth, (req, res) => {
    const medication = history(req.user.token).medications.find((m) => String(m.id) === req.params.id);
    if (!medication) return res.status(404).json({ error: 'no such medication' });
    res.json(medication);
  });

  app.post('/v1/medical-history/medications', auth, json, (req, res) => {
    addMedication(req.user.token, req.body || {}, res);
  });

  app.post('/v1/medical-history/allergies', auth, json, (req, res) => {
    const body = req.body || {};
    if (!filled(body.name)) return res.status(400).json({ error: 'name is required' });
    const allergy = { id: nextId++, name: body.name, created_at: now() };
    history(req.user.token).allergies.push(allergy);
    res.status(201).json(allergy);
  });

  app.get('/v1/medical-history/reports', auth, (req, res) => {
    res.json({ reports: history(req.user.token).reports.map((report) => reportJson(req, report)) });
  });

  app.get('/v1/medical-history/referrals', auth, (req, res) => {
    res.json(history(req.user.token).referrals);
  });

  // Report documents are reached by an unguessable key, so a viewer can fetch them without headers.
  app.get('/files/medical-history/:key.pdf', (req, res) => {
    for (const entry of histories.values()) {
      const report = entry.reports.find((r) => r.key === req.params.key);
      if (report) return res.type('application/pdf').send(pdf(report.title));
    }
    res.status(404).end();
  });

  // The professional's side, for tests: { user: <user token>, ... }.
  function withUser(handler) {
    return (req, res) => {
      const body = req.body || {};
      if (!knownUser(body.user)) return res.status(404).json({ error: 'unknown user' });
      handler(req, res, body);
    };
  }

  app.post('/admin/medical/medications', json, withUser((req, res, body) => addMedication(body.user, body, res)));

  app.post('/admin/medical/reports', json, withUser((req, res, body) => {
    if (!filled(body.title)) return res.status(400).json({ error: 'title is required' });
    const report = {
      id: nextId++, title: body.title, created_at: body.created_at || now(),
      key: crypto.randomBytes(16).toString('hex'),
    };
    history(body.user).reports.push(report);
    res.status(201).json(reportJson(req, report));
  }));

  app.post('/admin/medical/referrals', json, withUser((req, res, body) => {
    const referral = {
      id: nextId++,
      type: body.type,
      friendly_name: body.friendly_name || null,
      professional: body.professional_name ? { name: body.professional_name } : null,
      created_at: body.created_at || now(),
    };
    history(body.user).referrals.push(referral);
    res.status(201).json(referral);
  }));

  app.get('/admin/medical/history', (req, res) => {
    const entry = history(req.query.user);
    res.json({
      medications: entry.medications,
      allergies: entry.allergies,
      reports: entry.reports.map((report) => reportJson(req, report)),
      referrals: entry.referrals,
    });
  });

  app.post('/admin/medical/reset', (req, res) => {
    histories = new Map();
    nextId = 1;
    res.json({ ok: true });
  });
};
