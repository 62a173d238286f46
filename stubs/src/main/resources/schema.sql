-- Tables of the stand-in database: only those the code's SQL names.
CREATE TABLE T_HSAS_MIGRATIONTPLENT (FITEMID BIGINT, FITEMTYPE VARCHAR(10));
