CREATE TABLE IF NOT EXISTS t_bei_banklogentry (
    fbillid BIGINT NOT NULL,
    fbanklogtype VARCHAR(20) NOT NULL,
    fbankpaystate VARCHAR(10)
);
