-- Version 2 adds the text that each row carries.
ALTER TABLE ${databaseName}.${tableName}
ADD COLUMN text VARCHAR(255);
