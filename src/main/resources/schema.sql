CREATE TABLE IF NOT EXISTS stats (visitdate DATE, medium INT);
