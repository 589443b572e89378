DROP TABLE IF EXISTS computer;
CREATE TABLE computer (name VARCHAR(40), ram INT);
INSERT INTO computer VALUES ('alpha', 4096), ('epsilon', 8192), ('gamma', 2048);
DROP TABLE IF EXISTS part;
CREATE TABLE part (name VARCHAR(40), qty INT);
INSERT INTO part VALUES ('bolt', 1), ('screw', 2);
