-- The table that holds the current timestamp of each connector instance
-- (settings TimestampTableName, TimestampIdColumn, TimestampValueColumn).
CREATE TABLE IF NOT EXISTS MASSLOAD_TIMESTAMP
(
	TIMESTAMP_ID NUMBER(10) NOT NULL PRIMARY KEY,
	TIMESTAMP_VALUE TIMESTAMP
);
