CREATE TABLE IF NOT EXISTS app_product (
    id    BIGINT PRIMARY KEY,
    title VARCHAR(64) NOT NULL,
    price INT NOT NULL
);

CREATE TABLE IF NOT EXISTS app_order (
    order_id   VARCHAR(32) PRIMARY KEY,
    uid        VARCHAR(64),
    product_id BIGINT NOT NULL,
    title      VARCHAR(64) NOT NULL,
    price      INT NOT NULL,
    paid       BOOLEAN DEFAULT FALSE NOT NULL,
    trade_no   VARCHAR(64),
    pay_type   VARCHAR(16)
);
