-- The project's tables: databases, schemas (with the list of tables each covers) and schema permits.
CREATE TABLE IF NOT EXISTS t_flydb_database (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fstate VARCHAR
);

CREATE TABLE IF NOT EXISTS t_flydb_schema (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fdatabaseid BIGINT,
    fstatus VARCHAR,
    ftype VARCHAR,
    ftablestype VARCHAR
);

CREATE TABLE IF NOT EXISTS t_flydb_schema_tables (
    fid BIGINT,
    fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_flydb_schema_perm (
    fid BIGINT PRIMARY KEY,
    fschemaid BIGINT,
    fuserid BIGINT,
    fauthitem INT
);
