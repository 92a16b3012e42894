-- 会员商品，价格单位分
MERGE INTO app_product KEY (id) VALUES
    (1, '月度会员', 2500),
    (2, '年度会员', 12800),
    (3, '终身会员', 29900);
