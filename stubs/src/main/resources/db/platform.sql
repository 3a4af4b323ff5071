-- Stand-in for the platform's own tables: users, business objects, clouds and apps.
CREATE TABLE IF NOT EXISTS t_bos_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fenable VARCHAR,
    fisadmin VARCHAR
);

CREATE TABLE IF NOT EXISTS t_bos_entityobject (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fmodeltype VARCHAR,
    fbizappid BIGINT
);

CREATE TABLE IF NOT EXISTS t_bos_bizcloud (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR
);

CREATE TABLE IF NOT EXISTS t_bos_bizapp (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR,
    fname VARCHAR,
    fbizcloudid BIGINT
);
