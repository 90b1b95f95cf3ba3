CREATE TABLE IF NOT EXISTS dominio (nome TEXT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS amministra (utente TEXT, dominio TEXT, PRIMARY KEY (utente, dominio));
CREATE TABLE IF NOT EXISTS usa (utente TEXT, dominio TEXT, PRIMARY KEY (utente, dominio));
CREATE TABLE IF NOT EXISTS servizio (dominio TEXT, host TEXT, alias TEXT);
CREATE TABLE IF NOT EXISTS modulo (alias TEXT, host TEXT, file TEXT, PRIMARY KEY (alias, host));
