DROP TABLE IF EXISTS computer;
CREATE TABLE computer (name VARCHAR(40), ram INT);
INSERT INTO computer VALUES ('alpha', 4096), ('beta', 8192), ('gamma', 2048);
