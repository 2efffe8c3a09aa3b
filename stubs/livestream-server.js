#!/usr/bin/env node
// Stand-in for the livestream server that the app talks to (prediction leaderboard, prize vault,
// phonk track sync). Node.js, no packages, loopback only, state in memory.
// Usage: node stubs/livestream-server.js [port] [dataFile] [mediaDir]
//   defaults: 8787, stubs/livestream-data.json, stubs/phonk (tracks go in mediaDir/aura and mediaDir/combat)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 8787);
const dataFile = process.argv[3] || path.join(__dirname, 'livestream-data.json');
const mediaDir = process.argv[4] || path.join(__dirname, 'phonk');

const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
const viewers = data.viewers;
const cards = data.cards;
let session = null; // {mode, durationSeconds, openedAt, winCount, loseCount}

const CATEGORIES = ['aura', 'combat'];
const AUDIO = /\.(mp3|m4a|ogg)$/;

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(text);
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const raw = Buffer.concat(chunks).toString('utf8');
      try { resolve(raw ? JSON.parse(raw) : {}); } catch (e) { reject(e); }
    });
    req.on('error', reject);
  });
}

function winRate(v) {
  return v.totalBets > 0 ? Math.round((100 * v.correctCount) / v.totalBets) : 0;
}

function leaderboard() {
  return viewers
    .filter((v) => v.totalBets > 0)
    .sort((a, b) => b.correctCount - a.correctCount || winRate(b) - winRate(a))
    .map((v, i) => ({
      rank: i + 1, uniqueId: v.uniqueId, nickname: v.nickname, gameId: v.gameId || '',
      correctCount: v.correctCount, totalBets: v.totalBets, winRate: winRate(v),
      bestStreak: v.bestStreak, awardedCount: v.awardedCount,
    }));
}

function activeSession() {
  if (!session) return null;
  const open = Date.now() - session.openedAt < session.durationSeconds * 1000;
  return { status: open ? 'open' : 'locked', mode: session.mode, winCount: session.winCount, loseCount: session.loseCount };
}

function vaultSummary() {
  const labelCounts = {};
  for (const card of cards) {
    if (!(card.label in labelCounts)) labelCounts[card.label] = 0;
    if (!card.awardedTo) labelCounts[card.label]++;
  }
  const availableCount = cards.filter((c) => !c.awardedTo).length;
  return { success: true, availableCount, awardedCount: cards.length - availableCount, labelCounts };
}

function passwordOk(body) {
  return typeof body.password === 'string' && body.password === data.adminPin;
}

function award(body, res) {
  if (!passwordOk(body)) return send(res, 401, { success: false, message: 'Sai mật khẩu Admin!' });
  const card = cards.find((c) => !c.awardedTo && (!body.label || c.label === body.label));
  if (!card) {
    return send(res, 409, { success: false, message: 'Hết thẻ' + (body.label ? ' ' + body.label : '') + ' trong kho!' });
  }
  let viewer = viewers.find((v) => v.uniqueId === body.uniqueId);
  if (!viewer) {
    viewer = { uniqueId: body.uniqueId || '', nickname: body.nickname || body.uniqueId || '', gameId: body.gameId || '',
      correctCount: 0, totalBets: 0, bestStreak: 0, awardedCount: 0 };
    viewers.push(viewer);
  }
  card.awardedTo = viewer.uniqueId;
  viewer.awardedCount++;
  send(res, 200, {
    success: true,
    message: 'Đã phát thẻ ' + card.label + ' cho ' + viewer.nickname,
    clipboardText: card.label + ' | Seri: ' + card.serial + ' | Mã thẻ: ' + card.pin,
    card: { label: card.label, serial: card.serial, pin: card.pin, maskedPin: '●●●●' + card.pin.slice(-4) },
  });
}

function tracks() {
  const list = [];
  for (const category of CATEGORIES) {
    const dir = path.join(mediaDir, category);
    if (!fs.existsSync(dir)) continue;
    for (const file of fs.readdirSync(dir).sort()) {
      if (!AUDIO.test(file)) continue;
      list.push({
        category, outputFile: file, outputUrl: '/phonk/' + category + '/' + encodeURIComponent(file),
        updatedAt: Math.round(fs.statSync(path.join(dir, file)).mtimeMs), enabled: true, outputExists: true,
      });
    }
  }
  return list;
}

function serveTrack(pathname, res) {
  const parts = pathname.split('/'); // ['', 'phonk', category, file]
  const category = parts[2];
  const file = parts.length === 4 ? decodeURIComponent(parts[3]) : '';
  const full = path.join(mediaDir, category || '', file);
  if (!CATEGORIES.includes(category) || !AUDIO.test(file) || path.basename(file) !== file || !fs.existsSync(full)) {
    return send(res, 404, { success: false, message: 'Not found' });
  }
  res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
  fs.createReadStream(full).pipe(res);
}

const server = http.createServer(async (req, res) => {
  const { pathname } = new URL(req.url, 'http://127.0.0.1');
  try {
    if (req.method === 'GET' && pathname === '/api/prediction/state') {
      return send(res, 200, { success: true, activeSession: activeSession(), leaderboard: leaderboard() });
    }
    if (req.method === 'GET' && pathname === '/api/prize-vault/summary') return send(res, 200, vaultSummary());
    if (req.method === 'GET' && pathname === '/api/phonk-studio/tracks') return send(res, 200, { success: true, tracks: tracks() });
    if (req.method === 'GET' && pathname.startsWith('/phonk/')) return serveTrack(pathname, res);
    if (req.method === 'POST' && pathname === '/api/prediction/start') {
      const body = await readJson(req);
      session = { mode: body.mode || '', durationSeconds: Number(body.durationSeconds) || 0, openedAt: Date.now(), winCount: 0, loseCount: 0 };
      return send(res, 200, { success: true });
    }
    if (req.method === 'POST' && pathname === '/api/prediction/award') return award(await readJson(req), res);
    if (req.method === 'POST' && pathname === '/api/prediction/reset') {
      if (!passwordOk(await readJson(req))) return send(res, 401, { success: false, message: 'Sai mật khẩu Admin!' });
      for (const v of viewers) {
        v.correctCount = 0;
        v.totalBets = 0;
        v.bestStreak = 0;
      }
      session = null;
      return send(res, 200, { success: true });
    }
    send(res, 404, { success: false, message: 'Not found' });
  } catch (e) {
    send(res, 400, { success: false, message: 'Bad request: ' + e.message });
  }
});

server.listen(port, '127.0.0.1', () => {
  console.log('http://127.0.0.1:' + server.address().port);
});
