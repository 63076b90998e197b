CREATE TABLE IF NOT EXISTS system_log (
    id BIGSERIAL PRIMARY KEY,
    user_id BIGINT,
    ip VARCHAR(64),
    session_id VARCHAR(255),
    campaign_id VARCHAR(255),
    cookie VARCHAR(2048),
    action VARCHAR(255),
    data TEXT,
    created_at TIMESTAMP NOT NULL DEFAULT now()
);
