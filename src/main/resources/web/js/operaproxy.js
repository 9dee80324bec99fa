// OperaProxy UI: zajednicke funkcije stranica

// dohvat odgovora s posluzitelja
function textGet(url, done) {
	fetch(url, { cache: 'no-store' }).then(function (r) { return r.text(); }).then(done);
}

function xmlGet(url, done) {
	textGet(url, function (text) {
		done(new DOMParser().parseFromString(text, 'application/xml').documentElement);
	});
}

// svaki element odgovora upisuje se u element stranice istog id-a
function showXml(url) {
	xmlGet(url, function (root) {
		for (const child of root.children) {
			const el = document.getElementById(child.tagName);
			if (el) el.textContent = child.textContent;
		}
		const errors = document.getElementById('ERRORS');
		if (errors) {
			errors.textContent = '';
			for (const e of root.getElementsByTagName('ERROR')) {
				errors.textContent += e.getAttribute('code') + ': ' + e.textContent + '  ';
			}
		}
	});
}

// polja forme pune se iz ?refresh odgovora
function fillForm(form, url) {
	xmlGet(url, function (root) {
		for (const child of root.children) {
			if (form.elements[child.tagName]) form.elements[child.tagName].value = child.textContent;
		}
	});
}

// pregled logova: zadnje linije odabrane datoteke, zatim pracenje od vracene pozicije
let logFile = null;
let logPos = -1;

function listLogs() {
	textGet('/logs?dir', function (text) {
		const select = document.getElementById('files');
		select.innerHTML = '';
		for (const m of text.matchAll(/<FILE>(.*?)<\/FILE>/g)) select.add(new Option(m[1]));
	});
}

function openLog() {
	logFile = document.getElementById('files').value;
	logPos = -1;
	document.getElementById('log').textContent = '';
	readLog(document.getElementById('lines').value);
}

function readLog(lines) {
	if (!logFile) return;
	const url = '/logs?read&file=' + encodeURIComponent(logFile) + '&fpos=' + logPos + '&lines=' + lines;
	textGet(url, function (text) {
		const log = document.getElementById('log');
		for (const m of text.matchAll(/<LINE>([\s\S]*?)<\/LINE>/g)) {
			let line = m[1].replace(/%3C/g, '<').replace(/%3E/g, '>').replace(/%22/g, '"').replace(/%26/g, '&');
			try {
				line = decodeURIComponent(escape(line)); // datoteka se cita bajt po znak
			} catch (e) { }
			log.textContent += line + '\n';
		}
		const pos = text.match(/<POS>(\d+)<\/POS>/);
		if (pos) logPos = pos[1];
		log.scrollTop = log.scrollHeight;
	});
}
