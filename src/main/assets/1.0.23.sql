1.0.23:1.0.24
CREATE INDEX IF NOT EXISTS idx_day_remind_datetime ON day(remind_datetime)
