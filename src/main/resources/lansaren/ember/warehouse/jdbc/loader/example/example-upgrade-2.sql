ALTER TABLE ${databaseName}.${tableName}
ADD COLUMN text VARCHAR(255);
