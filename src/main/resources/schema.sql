-- Tablas que consulta el validador de transferencias
CREATE TABLE IF NOT EXISTS op_grl_confirm_transfer (
    transfer_id integer PRIMARY KEY,
    neighbor_transfer_id integer,
    neighbor_store_id integer,
    date_id timestamp,
    confirm integer,
    transfer_type integer,
    confirm_ntransfer integer
);

CREATE TABLE IF NOT EXISTS ss_cat_neighbor_store (
    store_id integer PRIMARY KEY,
    ip_addr varchar(15)
);
