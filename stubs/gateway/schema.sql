-- Stand-in for the app's server database (it can't be had): the tables and the tmm_* functions
-- that the app calls through its gateway (stubs/gateway/java/gateway/GatewayServer.java), written
-- from the calls in DbTmmService.java and LevDbSync.java (see /work/shared/map/server.md).
--
-- Every function is called as  SELECT * FROM tmm_fn ( 'rs_out', 'rs_data', <params> )  and
-- returns SETOF refcursor: rs_out, a status row (ReturnCode, ResultText, ...), and rs_data when
-- there is a data set. The gateway fetches the cursors and sends them back as CasperDatasets rows.
-- Parameters 1-5 after the cursor names are the client's keys K1..K5 masked with the time stamp t
-- (DbTmmService.buildParams / encodeTimeKey: k ^ (t >> 1) ^ (t << 16)); tmm_auth unmasks them.
--
-- Licence and expiry: nothing here grants them. LicenseExpires, LicenseType, AppMode, RegEnabled
-- and the registration keys eRegKey/eRegKey2 come from tmm_device columns, and GroupExpires_ms
-- from l2_group.group_expires_ms; all of them are NULL unless test code sets them.
--
-- Load with:  psql -v ON_ERROR_STOP=1 -f schema.sql <db>   (as a superuser: tmm_value below)

SET client_min_messages = warning;

-- ---------------------------------------------------------------------------------------------
-- tmm_value: a text type that takes any literal the client's DatabaseConnection.formatSqlValue
-- writes ('text', 123, 1.500000, TRUE, null). It is the type of the parameters whose Java type
-- lives in the app's row classes (member, story event, task, template, sensor, purchase values),
-- so that the server stores whatever the row class holds. Values come back as text; the typed
-- getters of CDataRowSet read numbers from it.
CREATE TYPE tmm_value;
CREATE FUNCTION tmm_value_in(cstring) RETURNS tmm_value AS 'textin' LANGUAGE internal IMMUTABLE STRICT;
CREATE FUNCTION tmm_value_out(tmm_value) RETURNS cstring AS 'textout' LANGUAGE internal IMMUTABLE STRICT;
CREATE TYPE tmm_value (INPUT = tmm_value_in, OUTPUT = tmm_value_out, LIKE = text);
CREATE CAST (tmm_value AS text) WITHOUT FUNCTION AS IMPLICIT;
CREATE CAST (integer AS tmm_value) WITH INOUT AS IMPLICIT;
CREATE CAST (bigint AS tmm_value) WITH INOUT AS IMPLICIT;
CREATE CAST (numeric AS tmm_value) WITH INOUT AS IMPLICIT;
CREATE CAST (boolean AS tmm_value) WITH INOUT AS IMPLICIT;

-- ---------------------------------------------------------------------------------------------
-- Tables

-- Settings of the service (heartbeat period, builds, prices...). Test code may change them.
CREATE TABLE tmm_config (
    name text PRIMARY KEY,
    value text
);
INSERT INTO tmm_config (name, value) VALUES
    ('TMMHBRefresh', '900'),            -- heartbeat period, seconds
    ('MinAppBuild', '0'),
    ('LatestAppBuild', '0'),
    ('ClientTimeout_ms', '30000'),
    ('DefaultStartURL', ''),
    ('LastTermsOfService', '0'),
    ('LastPrivacyPolicy', '0'),
    ('IAB_Products', ''),
    ('CountryGroupID', '0'),
    ('TutorGroupID', '0'),
    ('Tutor_TMM_ID', '0'),
    ('TutorMemberLabel', ''),
    ('InviteDays', '7'),                -- life of a member invite key
    ('LinkKeyDays', '7'),               -- life of a group link subscription key
    ('TokensPerGBP', '100'),
    ('PercentDiscount', '0'),
    ('DailyBasicTokenCost', '1'),
    ('DailyOption1TokenCost', '1'),
    ('DailyOption2TokenCost', '1'),
    ('DailyOption3TokenCost', '1'),
    ('MemberCostWeight', '1'),
    ('PlaceCostWeight', '1'),
    ('MemberPlaceCostWeight', '1'),
    ('MemberLimit', '20'),
    ('PlaceLimit', '20');

-- One row per registered app installation (TMM_ID).
CREATE TABLE tmm_device (
    tmm_id serial PRIMARY KEY,
    license_key bigint, device_key bigint, install_key bigint, seed_key bigint,
    reg_key_anid bigint, flags_key bigint, alt_seed_key bigint, cipher_key bigint, cipher_alt_key bigint,
    server_host text, user_tag text, device_name text, config_text text, device_id text,
    manufacturer text, manufacturer_override text, brand text, model text,
    hardware_a text, hardware_b text, hardware_c text, os_version text, bootloader text,
    build_id text, radio text, fingerprint text, incremental text,
    -- tmm_activatedeviceapp_build112
    auto_register text, group_state text, activation_text text,
    -- tmm_heartbeat_build117
    signal text, last_fix text, battery_level text, battery_status text, diag_text text,
    time_d text, locale_text text, group_summary text, last_heartbeat_ms bigint,
    -- licence and registration keys: set by test code only (NULL = none)
    reg_key bigint, reg_key2 bigint, license_type text, license_expires text, app_mode integer, reg_enabled integer,
    registered_ms bigint NOT NULL, unregistered_ms bigint
);

-- tmm_saveunregistereddeviceapp_net: installations that report themselves before registering.
CREATE TABLE tmm_unregistered (
    unreg_id serial PRIMARY KEY,
    connection_name text, install_key text, server_host text, user_tag text,
    manufacturer text, manufacturer_override text, brand text, model text,
    hardware_a text, hardware_b text, hardware_c text, os_version text, bootloader text,
    build_id text, radio text, fingerprint text, incremental text, build_text text, build_number text,
    language_code text, country_code text, network_text text, tmm_id integer,
    last_update_ms bigint NOT NULL
);

CREATE TABLE l2_group (
    reg_group_id bigserial PRIMARY KEY,
    owner_tmm_id integer REFERENCES tmm_device,
    -- the 12 values of tmm_insert_newgroup_build141 / tmm_update_group_build136, in the order of
    -- GroupEditDialog's copy of them after a save (label, name, thumbnailName, iconPhoto,
    -- profilePhoto, profilePaint, profileText, privacyMode, phone, email, web, efficacy), then the
    -- heartbeat interval (GroupEditDialog: heartbeatInterval, 300 for a new group)
    group_label text, group_name text, thumbnail_name text, icon_photo text, profile_photo text,
    profile_paint text, profile_text text, privacy_mode text, phone text, email text, web text,
    efficacy text, heartbeat_s text,
    creator_member text, options_text text, story_text text,
    theme_colour text,
    -- tmm_setgroupparameters2
    page_width text, grid_columns integer, grid_rows integer, scale integer, colour_index integer,
    flags_b integer, flags_c integer, flags_d integer, hb_refresh_s integer,
    group_expires_ms bigint,            -- validity: set by test code only (NULL = not valid)
    last_member_delete_ms bigint,
    created_ms bigint NOT NULL, last_update_ms bigint NOT NULL, deleted_ms bigint
);

-- Members of a group: an app installation (tmm_id), or a member without a device yet, who has an
-- invite key to join with.
CREATE TABLE l2_group_member (
    reg_group_member_id bigserial PRIMARY KEY,
    reg_group_id bigint NOT NULL REFERENCES l2_group,
    tmm_id integer REFERENCES tmm_device,
    is_owner boolean NOT NULL DEFAULT false,
    -- the 25 values of tmm_insertorupdate_member_build140 (names as LevDbSync has them)
    member_ref text, member_label text, member_alias text, member_email text, member_phone text,
    member_colour text, member_icon text, member_order text, member_role text, member_since text,
    member_until text, member_flags text, member_status text, member_rank text, member_level text,
    member_time_a text, member_time_b text, member_time_c text, member_time_d text, member_time_e text,
    member_time_f text, member_time_g text, member_time_h text, member_time_i text, member_time_j text,
    bm_sensor_full_sensor_id bigint,
    privacy_flags integer NOT NULL DEFAULT 0,   -- consent bits (ContactsSection): 4 = location
    invite_key integer, invite_expires_ms bigint,
    join_pending_ms bigint,             -- set while a join waits for the owner (tmm_groupinvitejoin_build110)
    goto_place_id integer, goto_text text, goto_update_ms bigint,
    created_ms bigint NOT NULL, last_update_ms bigint NOT NULL, deleted_ms bigint
);

CREATE TABLE l2_place (
    place_id bigserial PRIMARY KEY,
    reg_group_id bigint NOT NULL REFERENCES l2_group,
    place_label text, latitude text, longitude text, radius text, place_type text,
    enter_alert integer, exit_alert integer, day_mask text, start_ms text, end_ms text,
    time_zone text, flags text, note text,
    tmm_id integer,
    last_update_ms bigint NOT NULL, deleted_ms bigint
);

-- A publisher group's subscription key (subscriber_group_id NULL), or a link between two groups.
CREATE TABLE l2_group_link (
    link_id bigserial PRIMARY KEY,
    publisher_group_id bigint NOT NULL REFERENCES l2_group,
    subscriber_group_id bigint REFERENCES l2_group,
    subscription_key integer, key_expires_ms bigint,
    blocked_ms bigint,
    link_timestamp_ms bigint NOT NULL, last_update_ms bigint NOT NULL, deleted_ms bigint
);

CREATE TABLE tmm_storyevent (
    event_log_id bigserial PRIMARY KEY,
    reg_group_id bigint,
    tmm_id integer,
    -- the 31 values of tmm_insert_tmm_storyevent_build136 (names as LevDbSync has them)
    group_ref text, event_code text, event_type text, event_text text, event_detail text,
    place_id text, place_name text, latitude text, longitude text, accuracy text, speed text,
    distance text, member_id text, start_ms text, end_ms text, flags text, member_name text,
    colour text, icon text, tag1 text, tag2 text, tag3 text, tag4 text, tag5 text, tag6 text,
    tag7 text, tag8 text, tag9 text, created_ms text, updated_ms text, deleted_ms text,
    last_update_ms bigint NOT NULL
);

-- Task templates: the client's values column01..column46 are kept in their order.
CREATE TABLE tmm_tasktemplate (
    task_template_id bigserial PRIMARY KEY,
    reg_group_id bigint,
    tmm_id integer,
    template_key text,
    column01 text, column02 text, column03 text, column04 text, column05 text, column06 text, column07 text, column08 text,
    column09 text, column10 text, column11 text, column12 text, column13 text, column14 text, column15 text, column16 text,
    column17 text, column18 text, column19 text, column20 text, column21 text, column22 text, column23 text, column24 text,
    column25 text, column26 text, column27 text, column28 text, column29 text, column30 text, column31 text, column32 text,
    column33 text, column34 text, column35 text, column36 text, column37 text, column38 text, column39 text, column40 text,
    column41 text, column42 text, column43 text, column44 text, column45 text, column46 text,
    last_update_ms bigint NOT NULL, last_delete_ms bigint
);

-- Task log items (one per action on a template): column01..column56 kept in their order.
CREATE TABLE tmm_task (
    task_log_id bigserial PRIMARY KEY,
    reg_group_id bigint,
    tmm_id integer,
    task_key text,
    column01 text, column02 text, column03 text, column04 text, column05 text, column06 text, column07 text, column08 text,
    column09 text, column10 text, column11 text, column12 text, column13 text, column14 text, column15 text, column16 text,
    column17 text, column18 text, column19 text, column20 text, column21 text, column22 text, column23 text, column24 text,
    column25 text, column26 text, column27 text, column28 text, column29 text, column30 text, column31 text, column32 text,
    column33 text, column34 text, column35 text, column36 text, column37 text, column38 text, column39 text, column40 text,
    column41 text, column42 text, column43 text, column44 text, column45 text, column46 text, column47 text, column48 text,
    column49 text, column50 text, column51 text, column52 text, column53 text, column54 text, column55 text, column56 text,
    created_ms bigint NOT NULL, last_update_ms bigint NOT NULL
);

CREATE TABLE l2_tracklog (
    log_id bigserial PRIMARY KEY,
    tmm_id integer NOT NULL,
    location_provider text, latitude double precision, longitude double precision,
    altitude double precision, accuracy double precision, bearing double precision, speed double precision,
    loc_time_ms bigint, loc_time_utc text, privacy_groups text,
    inserted_ms bigint NOT NULL
);

CREATE TABLE l2_bmsensorlog (
    sensor_log_id bigserial PRIMARY KEY,
    tmm_id integer NOT NULL,
    -- the 22 values of tmm_insert_l2_bmsensorlog_tracklog_build148 (names as LevDbSync has them)
    device_id text, record_time text, sensor_mode text, accel_x text, accel_y text, accel_z text,
    gyro_x text, gyro_y text, gyro_z text, mag_x text, mag_y text, mag_z text, pressure text,
    light text, step_count text, battery_level text, temperature text, proximity text,
    humidity text, rotation text, heading text, speed_ms text,
    full_sensor_id bigint,              -- device_id as a number
    scan_ms bigint, json_data text,
    inserted_ms bigint NOT NULL
);

CREATE TABLE tmm_systemlog (
    log_id bigserial PRIMARY KEY,
    tmm_id integer,
    source text, level text, message text, detail text,
    inserted_ms bigint NOT NULL
);

-- In-app purchases are recorded only: a purchase grants nothing here.
CREATE TABLE tmm_purchase (
    purchase_log_id bigserial PRIMARY KEY,
    tmm_id integer,
    column01 text, column02 text, column03 text, column04 text, column05_06 text, column07 text, column08 text, column09 text,
    column10 text, column11 text, column12 text, column13 text, column14 text, column15 text, column16 text, column17 text,
    column18 text, column19 text, column20 text, column21 text,
    last_update_ms bigint NOT NULL
);

-- ---------------------------------------------------------------------------------------------
-- Helpers

-- Server clock, ms since the epoch (also DatabaseConnection.testDbConnection's time check).
CREATE FUNCTION tmm_getepochms() RETURNS bigint LANGUAGE sql AS $$
    SELECT (extract(epoch FROM clock_timestamp()) * 1000)::bigint
$$;

-- DbTmmService.encodeTimeKey / encodeIdKey: its own inverse for the same t.
CREATE FUNCTION tmm_enc(k bigint, t bigint) RETURNS bigint LANGUAGE sql IMMUTABLE AS $$
    SELECT k # (t >> 1) # (t << 16)
$$;

-- A setting of tmm_config.
CREATE FUNCTION tmm_cfg(p_name text) RETURNS text LANGUAGE sql STABLE AS $$
    SELECT value FROM tmm_config WHERE name = p_name
$$;

-- A whole number written as text, or NULL.
CREATE FUNCTION tmm_num(v text) RETURNS bigint LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN v ~ '^\s*-?[0-9]+(\.0*)?\s*$' THEN trunc(v::numeric)::bigint END
$$;

-- The caller's TMM_ID from the keys K1..K5 and t, or -2 (no such registration) / -1 (keys do not
-- match the registration).
CREATE FUNCTION tmm_auth(k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint) RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
    v_id bigint := tmm_enc(k2, t);
    d tmm_device;
BEGIN
    IF v_id NOT BETWEEN 1 AND 2147483647 THEN
        RETURN -2;
    END IF;
    SELECT * INTO d FROM tmm_device WHERE tmm_id = v_id;
    IF NOT FOUND OR d.unregistered_ms IS NOT NULL THEN
        RETURN -2;
    END IF;
    IF d.device_key IS DISTINCT FROM tmm_enc(k3, t) OR d.install_key IS DISTINCT FROM tmm_enc(k4, t) THEN
        RETURN -1;
    END IF;
    RETURN d.tmm_id;
END $$;

-- rs_out with just ReturnCode and ResultText.
CREATE FUNCTION tmm_status(rs_out refcursor, p_code integer, p_text text) RETURNS refcursor
LANGUAGE plpgsql AS $$
BEGIN
    OPEN rs_out FOR SELECT p_code AS "ReturnCode", p_text AS "ResultText";
    RETURN rs_out;
END $$;

CREATE FUNCTION tmm_auth_text(p_code integer) RETURNS text LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE p_code WHEN -1 THEN 'Invalid registration' ELSE 'Registration not found' END
$$;

-- The caller's member row in a group (not deleted), or NULL.
CREATE FUNCTION tmm_member_of(p_tmm_id integer, p_group_id bigint) RETURNS bigint LANGUAGE sql STABLE AS $$
    SELECT m.reg_group_member_id FROM l2_group_member m JOIN l2_group g USING (reg_group_id)
    WHERE m.tmm_id = p_tmm_id AND m.reg_group_id = p_group_id
      AND m.deleted_ms IS NULL AND g.deleted_ms IS NULL
    ORDER BY m.reg_group_member_id LIMIT 1
$$;

-- The groups the caller belongs to (joined or waiting to be accepted).
CREATE FUNCTION tmm_my_groups(p_tmm_id integer) RETURNS SETOF bigint LANGUAGE sql STABLE AS $$
    SELECT DISTINCT m.reg_group_id FROM l2_group_member m JOIN l2_group g USING (reg_group_id)
    WHERE m.tmm_id = p_tmm_id AND m.deleted_ms IS NULL AND g.deleted_ms IS NULL
$$;

-- Group watermarks returned after group changes: GroupLastUpdate_ms, GroupCount, GroupChecksum
-- (the sum of the caller's group ids).
CREATE FUNCTION tmm_group_marks(rs_out refcursor, p_tmm_id integer, p_code integer, p_text text) RETURNS refcursor
LANGUAGE plpgsql AS $$
BEGIN
    OPEN rs_out FOR
        SELECT p_code AS "ReturnCode", p_text AS "ResultText",
               coalesce(max(g.last_update_ms), 0) AS "GroupLastUpdate_ms",
               count(g.reg_group_id) AS "GroupCount",
               coalesce(sum(g.reg_group_id), 0)::bigint AS "GroupChecksum"
        FROM l2_group g WHERE g.reg_group_id IN (SELECT tmm_my_groups(p_tmm_id));
    RETURN rs_out;
END $$;

-- A 6-digit key not in use by another open invite / link key.
CREATE FUNCTION tmm_new_key() RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
    v_key integer;
BEGIN
    LOOP
        v_key := 100000 + floor(random() * 900000)::integer;
        EXIT WHEN NOT EXISTS (SELECT 1 FROM l2_group_member WHERE invite_key = v_key AND deleted_ms IS NULL)
              AND NOT EXISTS (SELECT 1 FROM l2_group_link WHERE subscription_key = v_key AND deleted_ms IS NULL);
    END LOOP;
    RETURN v_key;
END $$;

-- The heartbeat's LastUpdates text, one number a line, as DbTmmService.parseLastUpdatesAndCounts
-- reads it (lines 1, 3 and 7 are read and dropped; the others go to lastUpdatesA..I):
--   1 group count              2 groups' LastUpdate_ms (A)
--   3 story event count        4 story events' LastUpdate_ms (B)
--   5 task templates' LastUpdate_ms (C)      6 task templates' LastDelete_ms (D)
--   7 task count               8 tasks' LastUpdate_ms (E)
--   9 places' LastUpdate_ms (F)              10 group links' LastUpdate_ms (G)
--   11 members' LastUpdate_ms (H)            12 groups' LastMemberDelete_ms (I)
CREATE FUNCTION tmm_last_updates(p_tmm_id integer) RETURNS text LANGUAGE sql STABLE AS $$
    WITH my AS (SELECT tmm_my_groups(p_tmm_id) AS id)
    SELECT concat_ws(E'\n',
        (SELECT count(*) FROM my),
        (SELECT coalesce(max(last_update_ms), 0) FROM l2_group WHERE reg_group_id IN (SELECT id FROM my)),
        (SELECT count(*) FROM tmm_storyevent WHERE reg_group_id IN (SELECT id FROM my)),
        (SELECT coalesce(max(last_update_ms), 0) FROM tmm_storyevent WHERE reg_group_id IN (SELECT id FROM my)),
        (SELECT coalesce(max(last_update_ms), 0) FROM tmm_tasktemplate WHERE reg_group_id IN (SELECT id FROM my) OR tmm_id = p_tmm_id),
        (SELECT coalesce(max(last_delete_ms), 0) FROM tmm_tasktemplate WHERE reg_group_id IN (SELECT id FROM my) OR tmm_id = p_tmm_id),
        (SELECT count(*) FROM tmm_task WHERE reg_group_id IN (SELECT id FROM my) OR tmm_id = p_tmm_id),
        (SELECT coalesce(max(last_update_ms), 0) FROM tmm_task WHERE reg_group_id IN (SELECT id FROM my) OR tmm_id = p_tmm_id),
        (SELECT coalesce(max(last_update_ms), 0) FROM l2_place WHERE reg_group_id IN (SELECT id FROM my)),
        (SELECT coalesce(max(last_update_ms), 0) FROM l2_group_link WHERE publisher_group_id IN (SELECT id FROM my) OR subscriber_group_id IN (SELECT id FROM my)),
        (SELECT coalesce(max(last_update_ms), 0) FROM l2_group_member WHERE reg_group_id IN (SELECT id FROM my)),
        (SELECT coalesce(max(last_member_delete_ms), 0) FROM l2_group WHERE reg_group_id IN (SELECT id FROM my)))
$$;

-- ---------------------------------------------------------------------------------------------
-- Registration and device (DbTmmService)

-- DbTmmService.saveRegisterDeviceApp. Keys K1..K8, the two cipher keys, then the device. A new
-- installation gets ReturnCode 1 (first time), a known one (same TMM_ID or install key) 0.
CREATE FUNCTION tmm_saveregisterdeviceapp_build141(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, k6 bigint, k7 bigint, k8 bigint,
    k9 bigint, k10 bigint,
    p_server_host tmm_value, p_user_tag tmm_value, p_device_name tmm_value, p_config_text text,
    p_device_id tmm_value, p_manufacturer text, p_manufacturer_override tmm_value, p_brand text,
    p_model text, p_hardware_a tmm_value, p_hardware_b tmm_value, p_hardware_c tmm_value,
    p_os_version text, p_bootloader text, p_build_id text, p_radio text, p_fingerprint text,
    p_incremental text, t bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_now bigint := tmm_getepochms();
    v_tmm_id bigint := tmm_enc(k2, t);
    v_install bigint := tmm_enc(k4, t);
    v_code integer := 0;
    d tmm_device;
BEGIN
    SELECT * INTO d FROM tmm_device
    WHERE unregistered_ms IS NULL AND (tmm_id = v_tmm_id OR install_key = v_install)
    ORDER BY (tmm_id = v_tmm_id) DESC LIMIT 1;
    IF NOT FOUND THEN
        INSERT INTO tmm_device (registered_ms) VALUES (v_now) RETURNING * INTO d;
        v_code := 1;
    END IF;
    UPDATE tmm_device SET
        license_key = tmm_enc(k1, t), device_key = tmm_enc(k3, t), install_key = v_install,
        seed_key = tmm_enc(k5, t), reg_key_anid = tmm_enc(k6, t), flags_key = tmm_enc(k7, t),
        alt_seed_key = tmm_enc(k8, t), cipher_key = tmm_enc(k9, t), cipher_alt_key = tmm_enc(k10, t),
        server_host = p_server_host, user_tag = p_user_tag, device_name = p_device_name,
        config_text = p_config_text, device_id = p_device_id, manufacturer = p_manufacturer,
        manufacturer_override = p_manufacturer_override, brand = p_brand, model = p_model,
        hardware_a = p_hardware_a, hardware_b = p_hardware_b, hardware_c = p_hardware_c,
        os_version = p_os_version, bootloader = p_bootloader, build_id = p_build_id, radio = p_radio,
        fingerprint = p_fingerprint, incremental = p_incremental, registered_ms = v_now
    WHERE tmm_id = d.tmm_id
    RETURNING * INTO d;
    OPEN rs_out FOR
        SELECT v_code AS "ReturnCode",
               CASE v_code WHEN 1 THEN 'Registered' ELSE 'Registered again' END AS "ResultText",
               d.license_expires AS "LicenseExpires", d.license_type AS "LicenseType",
               d.app_mode AS "AppMode", d.reg_enabled AS "RegEnabled",
               tmm_cfg('TMMHBRefresh')::bigint AS "TMMHBRefresh",
               (SELECT count(*) FROM tmm_my_groups(d.tmm_id)) AS "GroupCount",
               tmm_enc(d.reg_key, t) AS "eRegKey", tmm_enc(d.reg_key2, t) AS "eRegKey2",
               tmm_enc(d.tmm_id, t) AS "eTMM_ID",
               tmm_cfg('CountryGroupID')::integer AS "CountryGroupID",
               tmm_cfg('TutorGroupID')::integer AS "TutorGroupID",
               tmm_cfg('Tutor_TMM_ID')::integer AS "Tutor_TMM_ID",
               tmm_cfg('TutorMemberLabel') AS "TutorMemberLabel";
    RETURN NEXT rs_out;
END $$;

-- DbTmmService.activateDeviceApp: stores the consent state and the build.
CREATE FUNCTION tmm_activatedeviceapp_build112(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_auto_register text, p_group_state tmm_value,
    p_terms_version tmm_value, p_privacy_version tmm_value, p_accepted_terms tmm_value,
    p_accepted_privacy tmm_value, p_terms_consent_ms tmm_value, p_privacy_consent_ms tmm_value,
    p_location_consent_ms tmm_value, p_terms_deny_ms tmm_value, p_privacy_deny_ms tmm_value,
    p_location_deny_ms tmm_value,
    p_manufacturer text, p_brand text, p_model text, p_os_version text, p_bootloader text,
    p_build_id text, p_radio text, p_fingerprint text, p_incremental text)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        OPEN rs_out FOR SELECT v_me AS "ReturnCode", tmm_auth_text(v_me) AS "ResultText",
            tmm_cfg('LastTermsOfService')::integer AS "LastTermsOfService",
            tmm_cfg('LastPrivacyPolicy')::integer AS "LastPrivacyPolicy";
        RETURN NEXT rs_out;
        RETURN;
    END IF;
    UPDATE tmm_device SET
        auto_register = p_auto_register, group_state = p_group_state,
        activation_text = concat_ws(E'\n', p_terms_version, p_privacy_version, p_accepted_terms,
            p_accepted_privacy, p_terms_consent_ms, p_privacy_consent_ms, p_location_consent_ms,
            p_terms_deny_ms, p_privacy_deny_ms, p_location_deny_ms),
        manufacturer = p_manufacturer, brand = p_brand, model = p_model, os_version = p_os_version,
        bootloader = p_bootloader, build_id = p_build_id, radio = p_radio,
        fingerprint = p_fingerprint, incremental = p_incremental
    WHERE tmm_id = v_me;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'Activated'::text AS "ResultText",
               tmm_cfg('LastTermsOfService')::integer AS "LastTermsOfService",
               tmm_cfg('LastPrivacyPolicy')::integer AS "LastPrivacyPolicy",
               tmm_cfg('IAB_Products') AS "IAB_Products",
               (SELECT count(*) FROM tmm_my_groups(v_me)) AS "GroupCount";
    RETURN NEXT rs_out;
END $$;

-- DbTmmService.heartbeat: device state in, licence columns, settings and watermarks out.
CREATE FUNCTION tmm_heartbeat_build117(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_signal tmm_value, p_last_fix tmm_value, p_battery_level tmm_value, p_battery_status tmm_value,
    p_diag_text text, p_time_d tmm_value, p_locale_text text, p_group_summary tmm_value,
    p_group_state tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    d tmm_device;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    UPDATE tmm_device SET
        signal = p_signal, last_fix = p_last_fix, battery_level = p_battery_level,
        battery_status = p_battery_status,
        diag_text = CASE WHEN p_diag_text <> '' THEN p_diag_text ELSE diag_text END,
        time_d = p_time_d, locale_text = p_locale_text, group_summary = p_group_summary,
        group_state = p_group_state, last_heartbeat_ms = tmm_getepochms()
    WHERE tmm_id = v_me
    RETURNING * INTO d;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText",
               d.license_expires AS "LicenseExpires", d.license_type AS "LicenseType",
               d.app_mode AS "AppMode", d.reg_enabled AS "RegEnabled",
               tmm_cfg('TMMHBRefresh')::integer AS "TMMHBRefresh",
               tmm_last_updates(v_me) AS "LastUpdates",
               tmm_cfg('MinAppBuild')::integer AS "MinAppBuild",
               tmm_cfg('LatestAppBuild')::integer AS "LatestAppBuild",
               tmm_cfg('ClientTimeout_ms')::integer AS "ClientTimeout_ms",
               tmm_cfg('DefaultStartURL') AS "DefaultStartURL";
    RETURN NEXT rs_out;
END $$;

-- DbTmmService.unregisterDeviceApp: the registration ends; its keys no longer pass tmm_auth.
CREATE FUNCTION tmm_unregisterdeviceapp(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    UPDATE tmm_device SET unregistered_ms = tmm_getepochms() WHERE tmm_id = v_me;
    RETURN NEXT tmm_status(rs_out, 1, 'Unregistered');
END $$;

-- DbTmmService.saveUnregisteredDeviceApp: no keys; a row per installation (UnReg_ID).
CREATE FUNCTION tmm_saveunregistereddeviceapp_net(rs_out refcursor, rs_data refcursor,
    p_unreg_id bigint, p_connection_name tmm_value, p_install_key tmm_value, p_server_host tmm_value,
    p_user_tag tmm_value, p_manufacturer text, p_manufacturer_override tmm_value, p_brand text,
    p_model text, p_hardware_a tmm_value, p_hardware_b tmm_value, p_hardware_c tmm_value,
    p_os_version text, p_bootloader text, p_build_id text, p_radio text, p_fingerprint text,
    p_incremental text, p_build_text text, p_build_number tmm_value, p_language_code tmm_value,
    p_country_code tmm_value, p_network_text text, p_tmm_id bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_id integer;
BEGIN
    UPDATE tmm_unregistered SET
        connection_name = p_connection_name, install_key = p_install_key, server_host = p_server_host,
        user_tag = p_user_tag, manufacturer = p_manufacturer, manufacturer_override = p_manufacturer_override,
        brand = p_brand, model = p_model, hardware_a = p_hardware_a, hardware_b = p_hardware_b,
        hardware_c = p_hardware_c, os_version = p_os_version, bootloader = p_bootloader,
        build_id = p_build_id, radio = p_radio, fingerprint = p_fingerprint, incremental = p_incremental,
        build_text = p_build_text, build_number = p_build_number, language_code = p_language_code,
        country_code = p_country_code, network_text = p_network_text, tmm_id = p_tmm_id,
        last_update_ms = tmm_getepochms()
    WHERE unreg_id = p_unreg_id
    RETURNING unreg_id INTO v_id;
    IF v_id IS NULL THEN
        INSERT INTO tmm_unregistered (connection_name, install_key, server_host, user_tag, manufacturer,
            manufacturer_override, brand, model, hardware_a, hardware_b, hardware_c, os_version,
            bootloader, build_id, radio, fingerprint, incremental, build_text, build_number,
            language_code, country_code, network_text, tmm_id, last_update_ms)
        VALUES (p_connection_name, p_install_key, p_server_host, p_user_tag, p_manufacturer,
            p_manufacturer_override, p_brand, p_model, p_hardware_a, p_hardware_b, p_hardware_c,
            p_os_version, p_bootloader, p_build_id, p_radio, p_fingerprint, p_incremental, p_build_text,
            p_build_number, p_language_code, p_country_code, p_network_text, p_tmm_id, tmm_getepochms())
        RETURNING unreg_id INTO v_id;
    END IF;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "UnReg_ID";
    RETURN NEXT rs_out;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Groups (LevDbSync)

-- The caller's groups, one row each, with the caller's membership (LevActivity_Main.syncGroupRegisterFromDb).
CREATE FUNCTION tmm_select_l2_groupregister(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT g.reg_group_id AS "RegGroupID", m.reg_group_member_id AS "RegGroupMemberID",
               CASE WHEN m.join_pending_ms IS NULL THEN 0 ELSE 1 END AS "AmIPending",
               CASE WHEN m.is_owner THEN 1 ELSE 0 END AS "IsOwner",
               g.owner_tmm_id AS "Owner_TMM_ID", o.device_name AS "OwnerName",
               g.group_label AS "GroupLabel", g.group_name AS "GroupName",
               g.thumbnail_name AS "ThumbnailName", g.icon_photo AS "IconPhoto",
               g.profile_photo AS "ProfilePhoto", g.profile_paint AS "ProfilePaint",
               g.profile_text AS "ProfileText", g.privacy_mode AS "PrivacyMode", g.phone AS "Phone",
               g.email AS "Email", g.web AS "Web", g.efficacy AS "Efficacy",
               g.heartbeat_s AS "HeartbeatInterval", g.theme_colour AS "ThemeColour",
               m.privacy_flags AS "PrivacyFlags", g.group_expires_ms AS "GroupExpires_ms",
               (SELECT count(*) FROM l2_group_member x WHERE x.reg_group_id = g.reg_group_id AND x.deleted_ms IS NULL) AS "MemberCount",
               g.created_ms AS "CreateTimestamp_ms", g.last_update_ms AS "LastUpdate_ms"
        FROM l2_group_member m
        JOIN l2_group g ON g.reg_group_id = m.reg_group_id
        LEFT JOIN tmm_device o ON o.tmm_id = g.owner_tmm_id
        WHERE m.tmm_id = v_me AND m.deleted_ms IS NULL AND g.deleted_ms IS NULL
          AND m.reg_group_member_id = tmm_member_of(v_me, g.reg_group_id)
        ORDER BY g.reg_group_id;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.insertNewGroup: the group and the creator's (owner's) membership; "Tutor_..." in the
-- options also adds the tutor member of tmm_config. The options and story texts are kept.
CREATE FUNCTION tmm_insert_newgroup_build141(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_label tmm_value, p_name tmm_value, p_thumbnail_name tmm_value, p_icon_photo tmm_value,
    p_profile_photo tmm_value, p_profile_paint tmm_value, p_profile_text tmm_value,
    p_privacy_mode tmm_value, p_phone tmm_value, p_email tmm_value, p_web tmm_value,
    p_efficacy tmm_value, p_creator_member tmm_value, p_heartbeat_s tmm_value,
    p_options text, p_story text)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_group bigint;
    v_tutor integer;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    INSERT INTO l2_group (owner_tmm_id, group_label, group_name, thumbnail_name, icon_photo,
        profile_photo, profile_paint, profile_text, privacy_mode, phone, email, web, efficacy,
        heartbeat_s, creator_member, options_text, story_text, created_ms, last_update_ms)
    VALUES (v_me, p_label, p_name, p_thumbnail_name, p_icon_photo, p_profile_photo, p_profile_paint,
        p_profile_text, p_privacy_mode, p_phone, p_email, p_web, p_efficacy, p_heartbeat_s,
        p_creator_member, p_options, p_story, v_now, v_now)
    RETURNING reg_group_id INTO v_group;
    INSERT INTO l2_group_member (reg_group_id, tmm_id, is_owner, member_label, created_ms, last_update_ms)
    SELECT v_group, v_me, true, coalesce(nullif(split_part(d.config_text, E'\n', 1), ''), d.device_name), v_now, v_now
    FROM tmm_device d WHERE d.tmm_id = v_me;
    v_tutor := nullif(tmm_cfg('Tutor_TMM_ID'), '')::integer;
    IF p_options LIKE 'Tutor\_%' AND v_tutor <> v_me AND v_tutor IN (SELECT tmm_id FROM tmm_device) THEN
        INSERT INTO l2_group_member (reg_group_id, tmm_id, member_label, created_ms, last_update_ms)
        VALUES (v_group, v_tutor, tmm_cfg('TutorMemberLabel'), v_now, v_now);
    END IF;
    RETURN NEXT tmm_group_marks(rs_out, v_me, 1, 'Group created');
END $$;

-- LevDbSync.updateGroupInfo: the same 12 values as insert_newgroup, then the heartbeat interval.
CREATE FUNCTION tmm_update_group_build136(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_label tmm_value, p_name tmm_value, p_thumbnail_name tmm_value, p_icon_photo tmm_value,
    p_profile_photo tmm_value, p_profile_paint tmm_value, p_profile_text tmm_value,
    p_privacy_mode tmm_value, p_phone tmm_value, p_email tmm_value, p_web tmm_value,
    p_efficacy tmm_value, p_heartbeat_s bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group SET group_label = p_label, group_name = p_name, thumbnail_name = p_thumbnail_name,
        icon_photo = p_icon_photo, profile_photo = p_profile_photo, profile_paint = p_profile_paint,
        profile_text = p_profile_text, privacy_mode = p_privacy_mode, phone = p_phone, email = p_email,
        web = p_web, efficacy = p_efficacy, heartbeat_s = p_heartbeat_s, last_update_ms = tmm_getepochms()
    WHERE reg_group_id = v_group;
    RETURN NEXT tmm_status(rs_out, 1, 'Group updated');
END $$;

-- LevDbSync.updateGroupColour.
CREATE FUNCTION tmm_update_groupcolour(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint, p_colour text)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group SET theme_colour = p_colour, last_update_ms = tmm_getepochms() WHERE reg_group_id = v_group;
    RETURN NEXT tmm_status(rs_out, 1, 'Colour updated');
END $$;

-- LevDbSync.groupDelete: the caller leaves the group; the group goes when no member with a
-- device is left.
CREATE FUNCTION tmm_delete_last_realmember_and_group(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
    v_now bigint := tmm_getepochms();
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET deleted_ms = v_now, last_update_ms = v_now
    WHERE reg_group_id = v_group AND tmm_id = v_me AND deleted_ms IS NULL;
    UPDATE l2_group SET last_member_delete_ms = v_now, last_update_ms = v_now WHERE reg_group_id = v_group;
    IF NOT EXISTS (SELECT 1 FROM l2_group_member
                   WHERE reg_group_id = v_group AND tmm_id IS NOT NULL AND deleted_ms IS NULL) THEN
        UPDATE l2_group SET deleted_ms = v_now WHERE reg_group_id = v_group;
        UPDATE l2_group_member SET deleted_ms = v_now, last_update_ms = v_now
        WHERE reg_group_id = v_group AND deleted_ms IS NULL;
        RETURN NEXT tmm_group_marks(rs_out, v_me, 1, 'Group deleted');
    ELSE
        RETURN NEXT tmm_group_marks(rs_out, v_me, 1, 'Left the group');
    END IF;
END $$;

-- LevDbSync.selectGroupCostParameters: prices of tmm_config and the group's counts and options.
CREATE FUNCTION tmm_select_groupcostparameters(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        WITH c AS (
            SELECT tmm_cfg('TokensPerGBP')::integer AS tokens_per_gbp,
                   tmm_cfg('PercentDiscount')::integer AS discount,
                   tmm_cfg('DailyBasicTokenCost')::integer AS basic,
                   tmm_cfg('DailyOption1TokenCost')::integer AS opt1,
                   tmm_cfg('DailyOption2TokenCost')::integer AS opt2,
                   tmm_cfg('DailyOption3TokenCost')::integer AS opt3,
                   tmm_cfg('MemberCostWeight')::integer AS member_weight,
                   tmm_cfg('PlaceCostWeight')::integer AS place_weight,
                   tmm_cfg('MemberPlaceCostWeight')::integer AS member_place_weight,
                   tmm_cfg('MemberLimit')::integer AS member_limit,
                   tmm_cfg('PlaceLimit')::integer AS place_limit,
                   (SELECT count(*) FROM l2_group_member WHERE reg_group_id = v_group AND deleted_ms IS NULL)::integer AS members,
                   (SELECT count(*) FROM l2_place WHERE reg_group_id = v_group AND deleted_ms IS NULL)::integer AS places,
                   coalesce(g.flags_b, 0) AS option1, coalesce(g.flags_c, 0) AS option2,
                   coalesce(g.flags_d, 0) AS option3,
                   coalesce(g.hb_refresh_s, tmm_cfg('TMMHBRefresh')::integer) AS hb_refresh_s
            FROM l2_group g WHERE g.reg_group_id = v_group),
        d AS (
            SELECT c.*, (CASE WHEN option1 <> 0 THEN opt1 ELSE 0 END + CASE WHEN option2 <> 0 THEN opt2 ELSE 0 END
                         + CASE WHEN option3 <> 0 THEN opt3 ELSE 0 END) AS options_cost
            FROM c),
        e AS (
            SELECT d.*, (basic + options_cost + members * member_weight + places * place_weight
                         + members * places * member_place_weight) * (100 - discount) / 100 AS total
            FROM d)
        SELECT tokens_per_gbp AS "TokensPerGBP", discount AS "PercentDiscount",
               basic AS "DailyBasicTokenCost", opt1 AS "DailyOption1TokenCost",
               opt2 AS "DailyOption2TokenCost", opt3 AS "DailyOption3TokenCost",
               member_weight AS "MemberCostWeight", place_weight AS "PlaceCostWeight",
               member_place_weight AS "MemberPlaceCostWeight", member_limit AS "MemberLimit",
               place_limit AS "PlaceLimit", members AS "MemberCount", places AS "PlaceCount",
               options_cost AS "DailyOptionsTokenCost", total AS "DailyTotalTokenCost",
               (total * 30.0 / nullif(tokens_per_gbp, 0))::real AS "GBPfor30days",
               option1 AS "Option1", option2 AS "Option2", option3 AS "Option3",
               hb_refresh_s AS "TMMHBRefresh"
        FROM e;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.setGroupParameters: the group's page and option settings; the last value is the
-- heartbeat period in seconds (the client sends minutes * 60, and reads it back as TMMHBRefresh
-- from tmm_select_groupcostparameters, as are flagsB..D as Option1..3).
CREATE FUNCTION tmm_setgroupparameters2(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_page_width tmm_value, p_grid_columns integer, p_grid_rows integer, p_scale integer,
    p_colour_index integer, p_flags_b integer, p_flags_c integer, p_flags_d integer, p_hb_refresh_s integer)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group SET page_width = p_page_width, grid_columns = p_grid_columns, grid_rows = p_grid_rows,
        scale = p_scale, colour_index = p_colour_index, flags_b = p_flags_b, flags_c = p_flags_c,
        flags_d = p_flags_d, hb_refresh_s = p_hb_refresh_s, last_update_ms = tmm_getepochms()
    WHERE reg_group_id = v_group;
    RETURN NEXT tmm_status(rs_out, 1, 'Group parameters saved');
END $$;

-- LevDbSync.setPrivacyConsentFlags: the caller's consent bits in one group, or in all (NULL).
CREATE FUNCTION tmm_setgroupmemberprivacyconsentflags(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint, p_flags integer)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    UPDATE l2_group_member SET privacy_flags = p_flags, last_update_ms = tmm_getepochms()
    WHERE tmm_id = v_me AND deleted_ms IS NULL AND (p_group_id IS NULL OR reg_group_id = p_group_id);
    RETURN NEXT tmm_status(rs_out, 1, 'Privacy consent saved');
END $$;

-- LevDbSync.refreshGroupDevices: the members of a group changed since p_since_ms (0 = all).
-- The status row has RC (not ReturnCode); -3 when the caller is not a member.
CREATE FUNCTION tmm_select_groupdevicessensors_build140(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_since_ms bigint,
    p_group_id bigint, p_member tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        OPEN rs_out FOR SELECT v_me AS "RC", tmm_auth_text(v_me) AS "ResultText";
        RETURN NEXT rs_out;
        RETURN;
    END IF;
    IF tmm_member_of(v_me, p_group_id) IS NULL THEN
        OPEN rs_out FOR SELECT -3 AS "RC", 'Not a group member'::text AS "ResultText";
        RETURN NEXT rs_out;
        RETURN;
    END IF;
    OPEN rs_out FOR
        SELECT 1 AS "RC", 'OK'::text AS "ResultText", g.group_expires_ms AS "GroupExpires_ms",
               g.last_member_delete_ms AS "LastMemberDelete_ms"
        FROM l2_group g WHERE g.reg_group_id = p_group_id;
    RETURN NEXT rs_out;
    OPEN rs_data FOR
        SELECT m.reg_group_id AS "RegGroupID", m.reg_group_member_id AS "RegGroupMemberID",
               m.tmm_id AS "TMM_ID", m.member_ref AS "MemberRef", m.member_label AS "MemberLabel",
               m.member_alias AS "MemberAlias", m.member_email AS "MemberEmail",
               m.member_phone AS "MemberPhone", m.member_colour AS "MemberColour",
               m.member_icon AS "MemberIcon", m.member_order AS "MemberOrder",
               m.member_role AS "MemberRole", m.member_since AS "MemberSince",
               m.member_until AS "MemberUntil", m.member_flags AS "MemberFlags",
               m.member_status AS "MemberStatus", m.member_rank AS "MemberRank",
               m.member_level AS "MemberLevel", m.member_time_a AS "MemberTimeA",
               m.member_time_b AS "MemberTimeB", m.member_time_c AS "MemberTimeC",
               m.member_time_d AS "MemberTimeD", m.member_time_e AS "MemberTimeE",
               m.member_time_f AS "MemberTimeF", m.member_time_g AS "MemberTimeG",
               m.member_time_h AS "MemberTimeH", m.member_time_i AS "MemberTimeI",
               m.member_time_j AS "MemberTimeJ",
               m.bm_sensor_full_sensor_id AS "BMsensorFullSensorID",
               CASE WHEN m.is_owner THEN 1 ELSE 0 END AS "IsOwner",
               m.join_pending_ms AS "JoinPending_ms", m.invite_key AS "InviteKey",
               m.invite_expires_ms AS "InviteExpiresUTCms", m.privacy_flags AS "PrivacyFlags",
               d.device_name AS "DeviceName",
               CASE WHEN m.privacy_flags & 2 <> 0 THEN d.last_heartbeat_ms END AS "Sys01HBTimeStamp_ms",
               l.loc_time_ms AS "LocTime_ms", l.latitude AS "Latitude", l.longitude AS "Longitude",
               l.accuracy AS "Accuracy", NULL::double precision AS "Distance_km", NULL::text AS "PlaceLabel",
               m.goto_place_id AS "GotoPlaceID", m.goto_text AS "GotoText",
               m.created_ms AS "CreateTimestamp_ms", m.last_update_ms AS "LastUpdate_ms"
        FROM l2_group_member m
        LEFT JOIN tmm_device d ON d.tmm_id = m.tmm_id
        LEFT JOIN LATERAL (
            SELECT * FROM l2_tracklog x WHERE x.tmm_id = m.tmm_id AND m.privacy_flags & 4 <> 0
            ORDER BY x.loc_time_ms DESC LIMIT 1) l ON true
        WHERE m.reg_group_id = p_group_id AND m.deleted_ms IS NULL
          AND m.last_update_ms > coalesce(p_since_ms, 0)
        ORDER BY m.reg_group_member_id;
    RETURN NEXT rs_data;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Members and invites (LevDbSync)

-- LevDbSync.insertOrUpdateMemberDetails: updates the member given by the first value, or adds a
-- member without a device, who gets an invite key (invitekey, InviteExpiresUTCms in rs_out).
CREATE FUNCTION tmm_insertorupdate_member_build140(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_member_ref tmm_value, p_label tmm_value, p_alias tmm_value, p_email tmm_value, p_phone tmm_value,
    p_colour tmm_value, p_icon tmm_value, p_order tmm_value, p_role tmm_value, p_since tmm_value,
    p_until tmm_value, p_flags tmm_value, p_status tmm_value, p_rank tmm_value, p_level tmm_value,
    p_time_a tmm_value, p_time_b tmm_value, p_time_c tmm_value, p_time_d tmm_value, p_time_e tmm_value,
    p_time_f tmm_value, p_time_g tmm_value, p_time_h tmm_value, p_time_i tmm_value, p_time_j tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
    v_now bigint := tmm_getepochms();
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET member_label = p_label, member_alias = p_alias, member_email = p_email,
        member_phone = p_phone, member_colour = p_colour, member_icon = p_icon, member_order = p_order,
        member_role = p_role, member_since = p_since, member_until = p_until, member_flags = p_flags,
        member_status = p_status, member_rank = p_rank, member_level = p_level,
        member_time_a = p_time_a, member_time_b = p_time_b, member_time_c = p_time_c,
        member_time_d = p_time_d, member_time_e = p_time_e, member_time_f = p_time_f,
        member_time_g = p_time_g, member_time_h = p_time_h, member_time_i = p_time_i,
        member_time_j = p_time_j, last_update_ms = v_now
    WHERE reg_group_member_id = tmm_num(p_member_ref) AND reg_group_id = v_group AND deleted_ms IS NULL
    RETURNING * INTO m;
    IF m.reg_group_member_id IS NULL THEN
        INSERT INTO l2_group_member (reg_group_id, member_ref, member_label, member_alias, member_email,
            member_phone, member_colour, member_icon, member_order, member_role, member_since,
            member_until, member_flags, member_status, member_rank, member_level, member_time_a,
            member_time_b, member_time_c, member_time_d, member_time_e, member_time_f, member_time_g,
            member_time_h, member_time_i, member_time_j, invite_key, invite_expires_ms,
            created_ms, last_update_ms)
        VALUES (v_group, p_member_ref, p_label, p_alias, p_email, p_phone, p_colour, p_icon, p_order,
            p_role, p_since, p_until, p_flags, p_status, p_rank, p_level, p_time_a, p_time_b, p_time_c,
            p_time_d, p_time_e, p_time_f, p_time_g, p_time_h, p_time_i, p_time_j, tmm_new_key(),
            v_now + tmm_cfg('InviteDays')::bigint * 86400000, v_now, v_now)
        RETURNING * INTO m;
    END IF;
    UPDATE l2_group SET last_update_ms = v_now WHERE reg_group_id = v_group;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'Member saved'::text AS "ResultText",
               m.reg_group_member_id AS "RegGroupMemberID", m.tmm_id AS "TMM_ID",
               m.invite_key AS "invitekey", m.invite_expires_ms AS "InviteExpiresUTCms";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.groupMemberInviteCreate: a new invite key for a member without a device (the member
-- given by the key argument), or a new invited member.
CREATE FUNCTION tmm_groupmemberinvitecreate_build142(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint,
    p_member_ref tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_member bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, p_group_id) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET invite_key = tmm_new_key(),
        invite_expires_ms = v_now + tmm_cfg('InviteDays')::bigint * 86400000, last_update_ms = v_now
    WHERE reg_group_member_id = tmm_num(p_member_ref) AND reg_group_id = p_group_id
      AND tmm_id IS NULL AND deleted_ms IS NULL
    RETURNING reg_group_member_id INTO v_member;
    IF v_member IS NULL THEN
        INSERT INTO l2_group_member (reg_group_id, member_ref, invite_key, invite_expires_ms, created_ms, last_update_ms)
        VALUES (p_group_id, p_member_ref, tmm_new_key(), v_now + tmm_cfg('InviteDays')::bigint * 86400000, v_now, v_now)
        RETURNING reg_group_member_id INTO v_member;
    END IF;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'Invite created'::text AS "ResultText",
               m.reg_group_member_id AS "RegGroupMemberID", m.invite_key AS "invitekey",
               m.invite_expires_ms AS "InviteExpiresUTCms"
        FROM l2_group_member m WHERE m.reg_group_member_id = v_member;
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.groupInviteJoin: the caller takes the member row of an open invite key. The plain
-- variant waits for the owner (tmm_groupinviteaccept / tmm_groupinvitedeny), the auto one not.
-- -3 no such key, -4 expired key, -6 already a member.
CREATE FUNCTION tmm_invite_join(rs_out refcursor, k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint,
    t bigint, p_key tmm_value, p_pending boolean)
RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN tmm_status(rs_out, v_me, tmm_auth_text(v_me));
    END IF;
    SELECT * INTO m FROM l2_group_member
    WHERE invite_key = tmm_num(p_key) AND tmm_id IS NULL AND deleted_ms IS NULL
    ORDER BY reg_group_member_id DESC LIMIT 1;
    IF NOT FOUND THEN
        RETURN tmm_status(rs_out, -3, 'Invalid invite key');
    END IF;
    IF m.invite_expires_ms < v_now THEN
        RETURN tmm_status(rs_out, -4, 'Invite key expired');
    END IF;
    IF tmm_member_of(v_me, m.reg_group_id) IS NOT NULL THEN
        RETURN tmm_status(rs_out, -6, 'Already a member');
    END IF;
    UPDATE l2_group_member SET tmm_id = v_me, invite_key = NULL, invite_expires_ms = NULL,
        join_pending_ms = CASE WHEN p_pending THEN v_now END, last_update_ms = v_now
    WHERE reg_group_member_id = m.reg_group_member_id;
    UPDATE l2_group SET last_update_ms = v_now WHERE reg_group_id = m.reg_group_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'Joined'::text AS "ResultText", m.reg_group_id AS "RegGroupID";
    RETURN rs_out;
END $$;

CREATE FUNCTION tmm_groupinvitejoin_build110(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_key tmm_value, p_member tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
BEGIN
    RETURN NEXT tmm_invite_join(rs_out, k1, k2, k3, k4, k5, t, p_key, true);
END $$;

CREATE FUNCTION tmm_groupinvitejoinauto_build110(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_key tmm_value, p_member tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
BEGIN
    RETURN NEXT tmm_invite_join(rs_out, k1, k2, k3, k4, k5, t, p_key, false);
END $$;

-- A member row of a group the caller belongs to, or NULL.
CREATE FUNCTION tmm_member_in_my_group(p_tmm_id integer, p_member bigint) RETURNS l2_group_member
LANGUAGE sql STABLE AS $$
    SELECT m.* FROM l2_group_member m
    WHERE m.reg_group_member_id = p_member AND m.deleted_ms IS NULL
      AND tmm_member_of(p_tmm_id, m.reg_group_id) IS NOT NULL
$$;

-- LevDbSync.groupInviteAccept: a group member lets a waiting join in.
CREATE FUNCTION tmm_groupinviteaccept(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_member tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    m := tmm_member_in_my_group(v_me, tmm_num(p_member));
    IF m.reg_group_member_id IS NULL OR m.join_pending_ms IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such join request');
        RETURN;
    END IF;
    UPDATE l2_group_member SET join_pending_ms = NULL, last_update_ms = tmm_getepochms()
    WHERE reg_group_member_id = m.reg_group_member_id;
    RETURN NEXT tmm_status(rs_out, 1, 'Join accepted');
END $$;

-- LevDbSync.groupInviteDeny: a group member turns a waiting join away; the invite row is free again.
CREATE FUNCTION tmm_groupinvitedeny(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_member tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    m := tmm_member_in_my_group(v_me, tmm_num(p_member));
    IF m.reg_group_member_id IS NULL OR m.join_pending_ms IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such join request');
        RETURN;
    END IF;
    UPDATE l2_group_member SET tmm_id = NULL, join_pending_ms = NULL, last_update_ms = tmm_getepochms()
    WHERE reg_group_member_id = m.reg_group_member_id;
    RETURN NEXT tmm_status(rs_out, 1, 'Join denied');
END $$;

-- LevDbSync.groupInviteIdClear: cancels the invite key of a member.
CREATE FUNCTION tmm_groupinviteid_clear(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_member tmm_value, p_key tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    m := tmm_member_in_my_group(v_me, tmm_num(p_member));
    IF m.reg_group_member_id IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET invite_key = NULL, invite_expires_ms = NULL, last_update_ms = tmm_getepochms()
    WHERE reg_group_member_id = m.reg_group_member_id;
    RETURN NEXT tmm_status(rs_out, 1, 'Invite cancelled');
END $$;

-- LevDbSync.groupMemberIdDelete: removes a member from a group.
CREATE FUNCTION tmm_groupmemberid_delete(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint,
    p_member tmm_value, p_key tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    m := tmm_member_in_my_group(v_me, tmm_num(p_member));
    IF m.reg_group_member_id IS NULL OR m.reg_group_id IS DISTINCT FROM p_group_id THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET deleted_ms = v_now, last_update_ms = v_now
    WHERE reg_group_member_id = m.reg_group_member_id;
    UPDATE l2_group SET last_member_delete_ms = v_now, last_update_ms = v_now WHERE reg_group_id = p_group_id;
    RETURN NEXT tmm_status(rs_out, 1, 'Member deleted');
END $$;

-- ---------------------------------------------------------------------------------------------
-- Group links (LevDbSync)

-- LevDbSync.refreshGroupLinks: keys and links of all the caller's groups, one row per own group
-- (MyGroupID) with the other group's profile.
CREATE FUNCTION tmm_select_grouplinks(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT my.id AS "MyGroupID", l.link_id AS "LinkID",
               l.publisher_group_id AS "PublisherGroupID", l.subscriber_group_id AS "SubscriberGroupID",
               CASE WHEN l.publisher_group_id = my.id THEN l.subscription_key END AS "SubscriptionKey",
               CASE WHEN l.publisher_group_id = my.id THEN l.key_expires_ms END AS "KeyExpires_ms",
               l.blocked_ms AS "Blocked_ms", o.reg_group_id AS "LinkGroupID",
               o.group_label AS "GroupLabel", o.group_name AS "GroupName",
               o.thumbnail_name AS "ThumbnailName", o.icon_photo AS "IconPhoto",
               o.profile_paint AS "ProfilePaint", o.profile_text AS "ProfileText",
               o.phone AS "Phone", o.email AS "Email", o.web AS "Web",
               l.link_timestamp_ms AS "LinkTimestamp_ms", l.last_update_ms AS "LastUpdate_ms"
        FROM (SELECT tmm_my_groups(v_me) AS id) my
        JOIN l2_group_link l ON my.id IN (l.publisher_group_id, l.subscriber_group_id)
        LEFT JOIN l2_group o ON o.reg_group_id = CASE WHEN l.publisher_group_id = my.id
                                                      THEN l.subscriber_group_id ELSE l.publisher_group_id END
        WHERE l.deleted_ms IS NULL AND (p_group_id IS NULL OR my.id = p_group_id)
        ORDER BY my.id, l.link_id;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.groupLinkPublish: a subscription key for the group.
CREATE FUNCTION tmm_grouplink_publish(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    l l2_group_link;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, p_group_id) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    INSERT INTO l2_group_link (publisher_group_id, subscription_key, key_expires_ms, link_timestamp_ms, last_update_ms)
    VALUES (p_group_id, tmm_new_key(), v_now + tmm_cfg('LinkKeyDays')::bigint * 86400000, v_now, v_now)
    RETURNING * INTO l;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'Subscription key created'::text AS "ResultText",
               l.link_id AS "LinkID", l.subscription_key AS "SubscriptionKey", l.key_expires_ms AS "KeyExpires_ms";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.groupLinkSubscribe: links the caller's group to the group that published the key.
-- Codes as LinkGroupJoinDialog shows them: -3 invalid key, -4 expired, -5 own group, -6 already.
CREATE FUNCTION tmm_grouplink_subscribe(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint, p_key integer)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    k l2_group_link;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, p_group_id) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -2, 'Not a group member');
        RETURN;
    END IF;
    SELECT * INTO k FROM l2_group_link
    WHERE subscription_key = p_key AND subscriber_group_id IS NULL AND deleted_ms IS NULL
    ORDER BY link_id DESC LIMIT 1;
    IF NOT FOUND THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Invalid subscription key');
    ELSIF k.key_expires_ms < v_now THEN
        RETURN NEXT tmm_status(rs_out, -4, 'Subscription key expired');
    ELSIF k.publisher_group_id = p_group_id THEN
        RETURN NEXT tmm_status(rs_out, -5, 'Cannot subscribe to own group');
    ELSIF EXISTS (SELECT 1 FROM l2_group_link WHERE publisher_group_id = k.publisher_group_id
                  AND subscriber_group_id = p_group_id AND deleted_ms IS NULL) THEN
        RETURN NEXT tmm_status(rs_out, -6, 'Already subscribed');
    ELSE
        INSERT INTO l2_group_link (publisher_group_id, subscriber_group_id, link_timestamp_ms, last_update_ms)
        VALUES (k.publisher_group_id, p_group_id, v_now, v_now);
        OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'Subscribed'::text AS "ResultText",
                               k.publisher_group_id AS "PublisherGroupID";
        RETURN NEXT rs_out;
    END IF;
END $$;

-- LevDbSync.groupLinkBlock / Unblock / Delete on a link (or key) of the caller's group.
CREATE FUNCTION tmm_link_change(rs_out refcursor, k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint,
    t bigint, p_group_id bigint, p_link_id bigint, p_what text)
RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
BEGIN
    IF v_me < 0 THEN
        RETURN tmm_status(rs_out, v_me, tmm_auth_text(v_me));
    END IF;
    IF tmm_member_of(v_me, p_group_id) IS NULL THEN
        RETURN tmm_status(rs_out, -3, 'Not a group member');
    END IF;
    UPDATE l2_group_link SET
        blocked_ms = CASE p_what WHEN 'block' THEN v_now WHEN 'unblock' THEN NULL ELSE blocked_ms END,
        deleted_ms = CASE p_what WHEN 'delete' THEN v_now ELSE deleted_ms END,
        last_update_ms = v_now
    WHERE link_id = p_link_id AND deleted_ms IS NULL
      AND p_group_id IN (publisher_group_id, subscriber_group_id);
    IF NOT FOUND THEN
        RETURN tmm_status(rs_out, -3, 'No such link');
    END IF;
    RETURN tmm_status(rs_out, 1, CASE p_what WHEN 'block' THEN 'Link blocked' WHEN 'unblock' THEN 'Link unblocked' ELSE 'Link deleted' END);
END $$;

CREATE FUNCTION tmm_grouplink_block(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint, p_link_id bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
BEGIN
    RETURN NEXT tmm_link_change(rs_out, k1, k2, k3, k4, k5, t, p_group_id, p_link_id, 'block');
END $$;

CREATE FUNCTION tmm_grouplink_unblock(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint, p_link_id bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
BEGIN
    RETURN NEXT tmm_link_change(rs_out, k1, k2, k3, k4, k5, t, p_group_id, p_link_id, 'unblock');
END $$;

CREATE FUNCTION tmm_grouplink_delete(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint, p_link_id bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
BEGIN
    RETURN NEXT tmm_link_change(rs_out, k1, k2, k3, k4, k5, t, p_group_id, p_link_id, 'delete');
END $$;

-- ---------------------------------------------------------------------------------------------
-- Places and journeys (LevDbSync)

-- LevDbSync.refreshGroupPlaces: the places of one group, or of all the caller's groups (0).
-- Deleted places come back with PlaceDisabled = 1 (the app shows "NOT PlaceDisabled" only).
CREATE FUNCTION tmm_select_l2_places_sync(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF p_group_id <> 0 AND tmm_member_of(v_me, p_group_id) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT p.reg_group_id AS "RegGroupID", p.place_id AS "PlaceID", p.place_label AS "PlaceLabel",
               p.latitude AS "Latitude", p.longitude AS "Longitude", p.radius AS "Radius",
               p.place_type AS "PlaceType", p.enter_alert AS "EnterAlert", p.exit_alert AS "ExitAlert",
               p.day_mask AS "DayMask", p.start_ms AS "Start_ms", p.end_ms AS "End_ms",
               p.time_zone AS "TimeZone", p.flags AS "Flags", p.note AS "Note",
               CASE WHEN p.deleted_ms IS NULL THEN 0 ELSE 1 END AS "PlaceDisabled",
               p.last_update_ms AS "LastUpdate_ms"
        FROM l2_place p
        WHERE p.reg_group_id IN (SELECT tmm_my_groups(v_me))
          AND (p_group_id = 0 OR p.reg_group_id = p_group_id)
        ORDER BY p.reg_group_id, p.place_id;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.insertOrUpdateGroupPlace(placeId, label, place): a NULL PlaceID adds a place, a NULL
-- label deletes the place given. A new place goes into the group of the first place value
-- (the client sends no other group id with it).
CREATE FUNCTION tmm_insertorupdateordelete_groupplace_build126(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_place_id bigint, p_label text,
    p_group tmm_value, p_latitude tmm_value, p_longitude tmm_value, p_radius tmm_value, p_type tmm_value,
    p_enter_alert integer, p_exit_alert integer, p_day_mask tmm_value, p_start_ms tmm_value,
    p_end_ms tmm_value, p_time_zone tmm_value, p_flags tmm_value, p_note tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_group bigint;
    v_id bigint;
    v_text text;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF p_place_id IS NULL THEN
        v_group := tmm_num(p_group);
        IF tmm_member_of(v_me, v_group) IS NULL THEN
            RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
            RETURN;
        END IF;
        INSERT INTO l2_place (reg_group_id, place_label, latitude, longitude, radius, place_type,
            enter_alert, exit_alert, day_mask, start_ms, end_ms, time_zone, flags, note, tmm_id, last_update_ms)
        VALUES (v_group, p_label, p_latitude, p_longitude, p_radius, p_type, p_enter_alert, p_exit_alert,
            p_day_mask, p_start_ms, p_end_ms, p_time_zone, p_flags, p_note, v_me, v_now)
        RETURNING place_id INTO v_id;
        v_text := 'Place added';
    ELSE
        SELECT place_id, reg_group_id INTO v_id, v_group FROM l2_place
        WHERE place_id = p_place_id AND deleted_ms IS NULL;
        IF v_id IS NULL OR tmm_member_of(v_me, v_group) IS NULL THEN
            RETURN NEXT tmm_status(rs_out, -3, 'No such place');
            RETURN;
        END IF;
        IF p_label IS NULL THEN
            UPDATE l2_place SET deleted_ms = v_now, last_update_ms = v_now WHERE place_id = v_id;
            v_text := 'Place deleted';
        ELSE
            UPDATE l2_place SET place_label = p_label, latitude = p_latitude, longitude = p_longitude,
                radius = p_radius, place_type = p_type, enter_alert = p_enter_alert,
                exit_alert = p_exit_alert, day_mask = p_day_mask, start_ms = p_start_ms, end_ms = p_end_ms,
                time_zone = p_time_zone, flags = p_flags, note = p_note, last_update_ms = v_now
            WHERE place_id = v_id;
            v_text := 'Place updated';
        END IF;
    END IF;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", v_text AS "ResultText", v_id AS "PlaceID", 1 AS "AffectedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.updateGotoPlace: the caller's journey in a group (goto place and its 6-line text).
CREATE FUNCTION tmm_update_gotoplace(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_place_key bigint, p_text text)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
    v_member bigint;
    v_now bigint := tmm_getepochms();
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    v_member := tmm_member_of(v_me, v_group);
    IF v_member IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET goto_place_id = tmm_enc(p_place_key, t)::integer, goto_text = p_text,
        goto_update_ms = v_now, last_update_ms = v_now
    WHERE reg_group_member_id = v_member;
    RETURN NEXT tmm_status(rs_out, 1, 'Journey saved');
END $$;

-- ---------------------------------------------------------------------------------------------
-- Story events (LevDbSync)

-- LevDbSync.insertStoryEvent: the event goes into the group of its first value.
CREATE FUNCTION tmm_insert_tmm_storyevent_build136(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_group tmm_value, p_event_code tmm_value, p_event_type tmm_value, p_event_text tmm_value,
    p_event_detail tmm_value, p_place_id tmm_value, p_place_name tmm_value, p_latitude tmm_value,
    p_longitude tmm_value, p_accuracy tmm_value, p_speed tmm_value, p_distance tmm_value,
    p_member_id tmm_value, p_start_ms tmm_value, p_end_ms tmm_value, p_flags tmm_value,
    p_member_name tmm_value, p_colour tmm_value, p_icon tmm_value, p_tag1 tmm_value, p_tag2 tmm_value,
    p_tag3 tmm_value, p_tag4 tmm_value, p_tag5 tmm_value, p_tag6 tmm_value, p_tag7 tmm_value,
    p_tag8 tmm_value, p_tag9 tmm_value, p_created_ms tmm_value, p_updated_ms tmm_value,
    p_deleted_ms tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_num(p_group);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF v_group IS NOT NULL AND tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    INSERT INTO tmm_storyevent (reg_group_id, tmm_id, group_ref, event_code, event_type, event_text,
        event_detail, place_id, place_name, latitude, longitude, accuracy, speed, distance, member_id,
        start_ms, end_ms, flags, member_name, colour, icon, tag1, tag2, tag3, tag4, tag5, tag6, tag7,
        tag8, tag9, created_ms, updated_ms, deleted_ms, last_update_ms)
    VALUES (v_group, v_me, p_group, p_event_code, p_event_type, p_event_text, p_event_detail, p_place_id,
        p_place_name, p_latitude, p_longitude, p_accuracy, p_speed, p_distance, p_member_id, p_start_ms,
        p_end_ms, p_flags, p_member_name, p_colour, p_icon, p_tag1, p_tag2, p_tag3, p_tag4, p_tag5,
        p_tag6, p_tag7, p_tag8, p_tag9, p_created_ms, p_updated_ms, p_deleted_ms, tmm_getepochms())
    RETURNING event_log_id INTO v_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "EventLogID", 1 AS "InsertedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.selectStoryEvents: events of one group (or all the caller's groups: 0) newer than the
-- client's last EventLogID or LastUpdate_ms, stored on the server between the two times given
-- (client's local time, "yyyy-MM-dd HH:mm:ss": now + 1 day, now - 2 days).
CREATE FUNCTION tmm_select_tmm_storyevents_build130(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint,
    p_member_key bigint, p_time_top text, p_time_stop text, p_last_log_id bigint, p_last_update_ms bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT e.event_log_id AS "EventLogID", e.reg_group_id AS "RegGroupID", e.tmm_id AS "Author_TMM_ID",
               e.event_code AS "EventCode", e.event_type AS "EventType", e.event_text AS "EventText",
               e.event_detail AS "EventDetail", e.place_id AS "PlaceID", e.place_name AS "PlaceName",
               e.latitude AS "Latitude", e.longitude AS "Longitude", e.accuracy AS "Accuracy",
               e.speed AS "Speed", e.distance AS "Distance", e.member_id AS "RegGroupMemberID",
               e.start_ms AS "EventTimestamp_ms", e.end_ms AS "EventEnd_ms", e.flags AS "Flags",
               e.member_name AS "MemberName", e.colour AS "Colour", e.icon AS "Icon",
               e.tag1 AS "Tag1", e.tag2 AS "Tag2", e.tag3 AS "Tag3", e.tag4 AS "Tag4", e.tag5 AS "Tag5",
               e.tag6 AS "Tag6", e.tag7 AS "Tag7", e.tag8 AS "Tag8", e.tag9 AS "Tag9",
               e.created_ms AS "CreateTimestamp_ms", e.updated_ms AS "Updated_ms", e.deleted_ms AS "Deleted_ms",
               e.last_update_ms AS "LastUpdate_ms"
        FROM tmm_storyevent e
        WHERE e.reg_group_id IN (SELECT tmm_my_groups(v_me))
          AND (coalesce(p_group_id, 0) = 0 OR e.reg_group_id = p_group_id)
          AND (e.event_log_id > coalesce(p_last_log_id, 0) OR e.last_update_ms > coalesce(p_last_update_ms, 0))
          AND to_timestamp(e.last_update_ms / 1000.0)::timestamp
              BETWEEN coalesce(p_time_stop::timestamp, '-infinity') AND coalesce(p_time_top::timestamp, 'infinity')
        ORDER BY e.event_log_id;
    RETURN NEXT rs_data;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Task templates and tasks (LevDbSync). Their values are the client's column01..columnNN, kept
-- and returned in the order the client sends them (LevDbSync.insertOrUpdateTaskTemplate /
-- insertOrUpdateTask); the group of a template or task is its column01.

-- LevDbSync.insertOrUpdateTaskTemplate(templateId, key, template): a NULL TaskTemplateID adds a
-- template (or updates the caller's template with the same key), a NULL key deletes the
-- template given (LastDelete_ms).
CREATE FUNCTION tmm_insertorupdateordelete_tasktemplate_build138(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_task_template_id bigint,
    c01 tmm_value, c02 tmm_value, c03 tmm_value, p_template_key text, c04 tmm_value, c05 tmm_value,
    c06 tmm_value, c07 tmm_value, c08 tmm_value, c09 boolean, c10 tmm_value, c11 tmm_value,
    c12 tmm_value, c13 tmm_value, c14 tmm_value, c15 tmm_value, c16 tmm_value, c17 tmm_value,
    c18 tmm_value, c19 tmm_value, c20 tmm_value, c21 tmm_value, c22 tmm_value, c23 tmm_value,
    c24 tmm_value, c25 tmm_value, c26 tmm_value, c27 tmm_value, c28 tmm_value, c29 tmm_value,
    c30 tmm_value, c31 tmm_value, c32 tmm_value, c33 tmm_value, c34 tmm_value, c35 tmm_value,
    c36 tmm_value, c37 tmm_value, c38 tmm_value, c39 tmm_value, c40 tmm_value, c41 tmm_value,
    c42 tmm_value, c43 tmm_value, c44 tmm_value, c45 tmm_value, c46 tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_group bigint := tmm_num(c01);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF v_group IS NOT NULL AND tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    SELECT task_template_id INTO v_id FROM tmm_tasktemplate x
    WHERE x.last_delete_ms IS NULL
      AND (x.reg_group_id IN (SELECT tmm_my_groups(v_me)) OR x.tmm_id = v_me)
      AND CASE WHEN p_task_template_id IS NOT NULL THEN x.task_template_id = p_task_template_id
               ELSE x.template_key = p_template_key AND x.tmm_id = v_me END;
    IF v_id IS NULL AND p_task_template_id IS NOT NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such task template');
        RETURN;
    ELSIF v_id IS NULL THEN
        IF p_template_key IS NULL THEN
            RETURN NEXT tmm_status(rs_out, -3, 'No such task template');
            RETURN;
        END IF;
        INSERT INTO tmm_tasktemplate (reg_group_id, tmm_id, template_key, column01, column02, column03, column04, column05, column06, column07, column08,
        column09, column10, column11, column12, column13, column14, column15, column16,
        column17, column18, column19, column20, column21, column22, column23, column24,
        column25, column26, column27, column28, column29, column30, column31, column32,
        column33, column34, column35, column36, column37, column38, column39, column40,
        column41, column42, column43, column44, column45, column46, last_update_ms)
        VALUES (v_group, v_me, p_template_key, c01, c02, c03, c04, c05, c06, c07, c08,
        c09::integer::text, c10, c11, c12, c13, c14, c15, c16,
        c17, c18, c19, c20, c21, c22, c23, c24,
        c25, c26, c27, c28, c29, c30, c31, c32,
        c33, c34, c35, c36, c37, c38, c39, c40,
        c41, c42, c43, c44, c45, c46, v_now)
        RETURNING task_template_id INTO v_id;
    ELSIF p_template_key IS NULL THEN
        UPDATE tmm_tasktemplate SET last_delete_ms = v_now, last_update_ms = v_now WHERE task_template_id = v_id;
    ELSE
        UPDATE tmm_tasktemplate SET reg_group_id = v_group, template_key = p_template_key,
            column01 = c01, column02 = c02, column03 = c03, column04 = c04, column05 = c05,
            column06 = c06, column07 = c07, column08 = c08, column09 = c09::integer::text, column10 = c10,
            column11 = c11, column12 = c12, column13 = c13, column14 = c14, column15 = c15,
            column16 = c16, column17 = c17, column18 = c18, column19 = c19, column20 = c20,
            column21 = c21, column22 = c22, column23 = c23, column24 = c24, column25 = c25,
            column26 = c26, column27 = c27, column28 = c28, column29 = c29, column30 = c30,
            column31 = c31, column32 = c32, column33 = c33, column34 = c34, column35 = c35,
            column36 = c36, column37 = c37, column38 = c38, column39 = c39, column40 = c40,
            column41 = c41, column42 = c42, column43 = c43, column44 = c44, column45 = c45,
            column46 = c46,
            last_update_ms = v_now
        WHERE task_template_id = v_id;
    END IF;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "TaskTemplateID",
               v_now AS "LastUpdate_ms",
               (SELECT max(last_delete_ms) FROM tmm_tasktemplate x
                WHERE x.reg_group_id IN (SELECT tmm_my_groups(v_me)) OR x.tmm_id = v_me) AS "LastDelete_ms",
               1 AS "AffectedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.selectTaskTemplates: templates of the caller's groups (and the caller's own) changed
-- since the client's LastUpdate_ms, or deleted since its last delete time (LastDelete_ms set).
CREATE FUNCTION tmm_select_tmm_tasktemplates_build119(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint,
    p_member_key bigint, p_time_top text, p_time_stop text, p_last_id bigint, p_last_update_ms bigint,
    p_last_delete_ms bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT x.task_template_id AS "TaskTemplateID", x.reg_group_id AS "RegGroupID",
               x.tmm_id AS "TMM_ID", x.template_key AS "TemplateKey",
               x.column01, x.column02, x.column03, x.column04, x.column05, x.column06, x.column07, x.column08,
               x.column09, x.column10, x.column11, x.column12, x.column13, x.column14, x.column15, x.column16,
               x.column17, x.column18, x.column19, x.column20, x.column21, x.column22, x.column23, x.column24,
               x.column25, x.column26, x.column27, x.column28, x.column29, x.column30, x.column31, x.column32,
               x.column33, x.column34, x.column35, x.column36, x.column37, x.column38, x.column39, x.column40,
               x.column41, x.column42, x.column43, x.column44, x.column45, x.column46,
               x.last_update_ms AS "LastUpdate_ms", x.last_delete_ms AS "LastDelete_ms"
        FROM tmm_tasktemplate x
        WHERE (x.reg_group_id IN (SELECT tmm_my_groups(v_me)) OR x.tmm_id = v_me)
          AND (coalesce(p_group_id, 0) = 0 OR x.reg_group_id = p_group_id)
          AND CASE WHEN x.last_delete_ms IS NULL
                   THEN x.last_update_ms > coalesce(p_last_update_ms, 0) OR x.task_template_id > coalesce(p_last_id, 0)
                   ELSE x.last_delete_ms > coalesce(p_last_delete_ms, 0) END
        ORDER BY x.task_template_id;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.insertOrUpdateTask(taskLogId, key, task): a NULL TaskLogID adds a task log item.
CREATE FUNCTION tmm_insertorupdateordelete_task_build138(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_task_log_id bigint,
    c01 tmm_value, c02 tmm_value, c03 tmm_value, c04 tmm_value, p_task_key text, c05 tmm_value,
    c06 tmm_value, c07 tmm_value, c08 tmm_value, c09 tmm_value, c10 tmm_value, c11 tmm_value,
    c12 tmm_value, c13 tmm_value, c14 tmm_value, c15 tmm_value, c16 tmm_value, c17 tmm_value,
    c18 tmm_value, c19 tmm_value, c20 tmm_value, c21 tmm_value, c22 tmm_value, c23 tmm_value,
    c24 tmm_value, c25 tmm_value, c26 tmm_value, c27 tmm_value, c28 tmm_value, c29 tmm_value,
    c30 tmm_value, c31 tmm_value, c32 tmm_value, c33 tmm_value, c34 tmm_value, c35 tmm_value,
    c36 tmm_value, c37 tmm_value, c38 tmm_value, c39 tmm_value, c40 tmm_value, c41 tmm_value,
    c42 tmm_value, c43 tmm_value, c44 tmm_value, c45 tmm_value, c46 tmm_value, c47 tmm_value,
    c48 tmm_value, c49 tmm_value, c50 tmm_value, c51 tmm_value, c52 tmm_value, c53 tmm_value,
    c54 tmm_value, c55 tmm_value, c56 tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_group bigint := tmm_num(c01);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF v_group IS NOT NULL AND tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    IF p_task_log_id IS NULL THEN
        INSERT INTO tmm_task (reg_group_id, tmm_id, task_key, column01, column02, column03, column04, column05, column06, column07, column08,
        column09, column10, column11, column12, column13, column14, column15, column16,
        column17, column18, column19, column20, column21, column22, column23, column24,
        column25, column26, column27, column28, column29, column30, column31, column32,
        column33, column34, column35, column36, column37, column38, column39, column40,
        column41, column42, column43, column44, column45, column46, column47, column48,
        column49, column50, column51, column52, column53, column54, column55, column56, created_ms, last_update_ms)
        VALUES (v_group, v_me, p_task_key, c01, c02, c03, c04, c05, c06, c07, c08,
        c09, c10, c11, c12, c13, c14, c15, c16,
        c17, c18, c19, c20, c21, c22, c23, c24,
        c25, c26, c27, c28, c29, c30, c31, c32,
        c33, c34, c35, c36, c37, c38, c39, c40,
        c41, c42, c43, c44, c45, c46, c47, c48,
        c49, c50, c51, c52, c53, c54, c55, c56, v_now, v_now)
        RETURNING task_log_id INTO v_id;
    ELSE
        UPDATE tmm_task x SET reg_group_id = v_group, task_key = p_task_key,
            column01 = c01, column02 = c02, column03 = c03, column04 = c04, column05 = c05,
            column06 = c06, column07 = c07, column08 = c08, column09 = c09, column10 = c10,
            column11 = c11, column12 = c12, column13 = c13, column14 = c14, column15 = c15,
            column16 = c16, column17 = c17, column18 = c18, column19 = c19, column20 = c20,
            column21 = c21, column22 = c22, column23 = c23, column24 = c24, column25 = c25,
            column26 = c26, column27 = c27, column28 = c28, column29 = c29, column30 = c30,
            column31 = c31, column32 = c32, column33 = c33, column34 = c34, column35 = c35,
            column36 = c36, column37 = c37, column38 = c38, column39 = c39, column40 = c40,
            column41 = c41, column42 = c42, column43 = c43, column44 = c44, column45 = c45,
            column46 = c46, column47 = c47, column48 = c48, column49 = c49, column50 = c50,
            column51 = c51, column52 = c52, column53 = c53, column54 = c54, column55 = c55,
            column56 = c56,
            last_update_ms = v_now
        WHERE x.task_log_id = p_task_log_id
          AND (x.reg_group_id IN (SELECT tmm_my_groups(v_me)) OR x.tmm_id = v_me)
        RETURNING task_log_id INTO v_id;
        IF v_id IS NULL THEN
            RETURN NEXT tmm_status(rs_out, -3, 'No such task');
            RETURN;
        END IF;
    END IF;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "TaskLogID",
               v_now AS "LastUpdate_ms", 1 AS "AffectedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.selectTasks: task log items of the caller's groups (and the caller's own) newer than
-- the client's last TaskLogID or LastUpdate_ms.
CREATE FUNCTION tmm_select_tmm_tasks_build117(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint,
    p_member_key bigint, p_time_top text, p_time_stop text, p_last_id bigint, p_last_update_ms bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT x.task_log_id AS "TaskLogID", x.reg_group_id AS "RegGroupID", x.tmm_id AS "TMM_ID",
               x.task_key AS "TaskKey",
               x.column01, x.column02, x.column03, x.column04, x.column05, x.column06, x.column07, x.column08,
               x.column09, x.column10, x.column11, x.column12, x.column13, x.column14, x.column15, x.column16,
               x.column17, x.column18, x.column19, x.column20, x.column21, x.column22, x.column23, x.column24,
               x.column25, x.column26, x.column27, x.column28, x.column29, x.column30, x.column31, x.column32,
               x.column33, x.column34, x.column35, x.column36, x.column37, x.column38, x.column39, x.column40,
               x.column41, x.column42, x.column43, x.column44, x.column45, x.column46, x.column47, x.column48,
               x.column49, x.column50, x.column51, x.column52, x.column53, x.column54, x.column55, x.column56,
               x.created_ms AS "CreateTimestamp_ms", x.last_update_ms AS "LastUpdate_ms"
        FROM tmm_task x
        WHERE (x.reg_group_id IN (SELECT tmm_my_groups(v_me)) OR x.tmm_id = v_me)
          AND (coalesce(p_group_id, 0) = 0 OR x.reg_group_id = p_group_id)
          AND (x.task_log_id > coalesce(p_last_id, 0) OR x.last_update_ms > coalesce(p_last_update_ms, 0))
        ORDER BY x.task_log_id;
    RETURN NEXT rs_data;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Uploads of the app's local logs (LevDbSync); the keys are masked with the row's own time.

-- LevDbSync.insertTrackLogPrivacy: one LocationLog row.
CREATE FUNCTION tmm_insert_l2_tracklog_build109(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, p_provider text,
    p_latitude double precision, p_longitude double precision, p_altitude double precision,
    p_accuracy double precision, p_bearing double precision, p_speed double precision,
    t bigint, p_loc_time_utc text, p_privacy_groups text)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    INSERT INTO l2_tracklog (tmm_id, location_provider, latitude, longitude, altitude, accuracy, bearing,
        speed, loc_time_ms, loc_time_utc, privacy_groups, inserted_ms)
    VALUES (v_me, p_provider, p_latitude, p_longitude, p_altitude, p_accuracy, p_bearing, p_speed, t,
        p_loc_time_utc, p_privacy_groups, tmm_getepochms())
    RETURNING log_id INTO v_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "LogID", 1 AS "InsertedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.insertSensorLogPrivacy: one BlueMaestro scan (22 values, the scan time, the JSON).
CREATE FUNCTION tmm_insert_l2_bmsensorlog_tracklog_build148(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint,
    p_device_id tmm_value, p_record_time tmm_value, p_sensor_mode tmm_value, p_accel_x tmm_value,
    p_accel_y tmm_value, p_accel_z tmm_value, p_gyro_x tmm_value, p_gyro_y tmm_value, p_gyro_z tmm_value,
    p_mag_x tmm_value, p_mag_y tmm_value, p_mag_z tmm_value, p_pressure tmm_value, p_light tmm_value,
    p_step_count tmm_value, p_battery_level tmm_value, p_temperature tmm_value, p_proximity tmm_value,
    p_humidity tmm_value, p_rotation tmm_value, p_heading tmm_value, p_speed_ms tmm_value,
    t bigint, p_json_data text)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    INSERT INTO l2_bmsensorlog (tmm_id, device_id, record_time, sensor_mode, accel_x, accel_y, accel_z,
        gyro_x, gyro_y, gyro_z, mag_x, mag_y, mag_z, pressure, light, step_count, battery_level,
        temperature, proximity, humidity, rotation, heading, speed_ms, full_sensor_id, scan_ms,
        json_data, inserted_ms)
    VALUES (v_me, p_device_id, p_record_time, p_sensor_mode, p_accel_x, p_accel_y, p_accel_z, p_gyro_x,
        p_gyro_y, p_gyro_z, p_mag_x, p_mag_y, p_mag_z, p_pressure, p_light, p_step_count,
        p_battery_level, p_temperature, p_proximity, p_humidity, p_rotation, p_heading, p_speed_ms,
        tmm_num(p_device_id), t, p_json_data, tmm_getepochms())
    RETURNING sensor_log_id INTO v_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "SensorLogID", 1 AS "InsertedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.insertSystemLog: keys sent unmasked (t = 0).
CREATE FUNCTION tmm_insert_tmm_systemlog(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, p_source tmm_value, t bigint,
    p_level tmm_value, p_message tmm_value, p_detail tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    INSERT INTO tmm_systemlog (tmm_id, source, level, message, detail, inserted_ms)
    VALUES (v_me, p_source, p_level, p_message, p_detail, tmm_getepochms())
    RETURNING log_id INTO v_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "LogID", 1 AS "InsertedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.insertOrUpdatePurchase: records a Play purchase (PurchaseLogID NULL = new). The
-- client joins its column05 and column06 into one value.
CREATE FUNCTION tmm_insertorupdate_tmm_purchase_build132(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_purchase_log_id tmm_value,
    c01 tmm_value, c02 tmm_value, c03 tmm_value, c04 tmm_value, c05_06 tmm_value, c07 tmm_value,
    c08 tmm_value, c09 tmm_value, c10 tmm_value, c11 tmm_value, c12 tmm_value, c13 tmm_value,
    c14 tmm_value, c15 tmm_value, c16 tmm_value, c17 tmm_value, c18 tmm_value, c19 tmm_value,
    c20 tmm_value, c21 tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    UPDATE tmm_purchase SET column01 = c01, column02 = c02, column03 = c03, column04 = c04, column05_06 = c05_06,
        column07 = c07, column08 = c08, column09 = c09, column10 = c10, column11 = c11,
        column12 = c12, column13 = c13, column14 = c14, column15 = c15, column16 = c16,
        column17 = c17, column18 = c18, column19 = c19, column20 = c20, column21 = c21, last_update_ms = v_now
    WHERE purchase_log_id = tmm_num(p_purchase_log_id) AND tmm_id = v_me
    RETURNING purchase_log_id INTO v_id;
    IF v_id IS NULL THEN
        INSERT INTO tmm_purchase (tmm_id, column01, column02, column03, column04, column05_06, column07, column08, column09,
        column10, column11, column12, column13, column14, column15, column16, column17,
        column18, column19, column20, column21, last_update_ms)
        VALUES (v_me, c01, c02, c03, c04, c05_06, c07, c08, c09,
        c10, c11, c12, c13, c14, c15, c16, c17,
        c18, c19, c20, c21, v_now)
        RETURNING purchase_log_id INTO v_id;
    END IF;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "PurchaseLogID", 1 AS "AffectedRows";
    RETURN NEXT rs_out;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Sensor charts and maps (LevDbSync, read only)

-- LevDbSync.refreshSensorLogGroup: the scans of a member's sensor (member id, full sensor id),
-- for a caller in the member's group, between two times (build149) or with the location of the
-- scan (location_build148).
CREATE FUNCTION tmm_sensor_scans(p_me integer, p_member bigint, p_sensor bigint, p_from_ms bigint, p_to_ms bigint)
RETURNS SETOF l2_bmsensorlog LANGUAGE sql STABLE AS $$
    SELECT s.* FROM l2_bmsensorlog s
    WHERE s.full_sensor_id = p_sensor
      AND (tmm_member_in_my_group(p_me, p_member)).reg_group_member_id IS NOT NULL
      AND s.scan_ms BETWEEN coalesce(p_from_ms, 0) AND coalesce(p_to_ms, 9223372036854775807)
$$;

CREATE FUNCTION tmm_select_group_bmsensorlog_build149(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_from_ms bigint, p_to_ms bigint,
    p_member_key bigint, p_sensor_key bigint, p_flags integer)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT s.sensor_log_id AS "SensorLogID", s.scan_ms AS "Scan_ms", s.tmm_id::bigint AS "Scan_TMM_ID",
               s.json_data AS "jsonData"
        FROM tmm_sensor_scans(v_me, tmm_enc(p_member_key, t), tmm_enc(p_sensor_key, t), p_from_ms, p_to_ms) s
        ORDER BY s.scan_ms;
    RETURN NEXT rs_data;
END $$;

CREATE FUNCTION tmm_select_group_bmsensorlog_location_build148(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_member_key bigint, p_sensor_key bigint, p_flags integer)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT s.sensor_log_id AS "SensorLogID", s.scan_ms AS "Scan_ms", s.tmm_id::bigint AS "Scan_TMM_ID",
               s.json_data AS "jsonData", l.loc_time_ms AS "LocTime_ms",
               CASE l.location_provider WHEN 'network' THEN 1 WHEN 'gps' THEN 2 ELSE 0 END::bigint AS "IntLocationProvider",
               l.latitude AS "Latitude", l.longitude AS "Longitude", l.altitude AS "Altitude",
               l.accuracy AS "Accuracy", l.bearing AS "Bearing", l.speed AS "Speed"
        FROM tmm_sensor_scans(v_me, tmm_enc(p_member_key, t), tmm_enc(p_sensor_key, t), NULL, NULL) s
        LEFT JOIN LATERAL (
            SELECT * FROM l2_tracklog x WHERE x.tmm_id = s.tmm_id AND x.loc_time_ms <= s.scan_ms
            ORDER BY x.loc_time_ms DESC LIMIT 1) l ON true
        ORDER BY s.scan_ms;
    RETURN NEXT rs_data;
END $$;

-- Track log rows as the app's LocationLog has them.
CREATE FUNCTION tmm_track_rows(p_me integer, p_group_id bigint, p_tmm_id integer, p_from_ms bigint, p_last_only boolean)
RETURNS TABLE ("LogID" bigint, "RegGroupID" bigint, "TMM_ID" integer, "RegGroupMemberID" bigint,
               "IntLocationProvider" bigint, "LocationProvider" text, "Latitude" double precision,
               "Longitude" double precision, "Altitude" double precision, "Accuracy" double precision,
               "Bearing" double precision, "Speed" double precision, "LocTime_ms" bigint,
               "LocTimeUTC" text, "PrivacyGroups" text)
LANGUAGE sql STABLE AS $$
    SELECT l.log_id, m.reg_group_id, l.tmm_id, m.reg_group_member_id,
           CASE l.location_provider WHEN 'network' THEN 1 WHEN 'gps' THEN 2 ELSE 0 END::bigint,
           l.location_provider, l.latitude, l.longitude, l.altitude, l.accuracy, l.bearing, l.speed,
           l.loc_time_ms, l.loc_time_utc, l.privacy_groups
    FROM l2_group_member m
    JOIN l2_tracklog l ON l.tmm_id = m.tmm_id
    WHERE m.reg_group_id = p_group_id AND m.deleted_ms IS NULL AND m.join_pending_ms IS NULL
      AND m.privacy_flags & 4 <> 0                          -- location consent (ContactsSection)
      AND tmm_member_of(p_me, p_group_id) IS NOT NULL
      AND (p_tmm_id IS NULL OR l.tmm_id = p_tmm_id)
      AND l.loc_time_ms >= coalesce(p_from_ms, 0)
      AND (NOT p_last_only OR l.log_id = (SELECT x.log_id FROM l2_tracklog x WHERE x.tmm_id = l.tmm_id
                                          ORDER BY x.loc_time_ms DESC, x.log_id DESC LIMIT 1))
$$;

-- LevDbSync.refreshTrackLogGroup: the last position of each member of a group since a UTC time.
CREATE FUNCTION tmm_select_last_public_tracklog_build147(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id bigint, p_date_min text)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT * FROM tmm_track_rows(v_me, p_group_id, NULL,
            (extract(epoch FROM (p_date_min::timestamp AT TIME ZONE 'UTC')) * 1000)::bigint, true)
        ORDER BY "LogID";
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.refreshTrackLogGroupPrivacy: the track of one member device (TMM_ID) of a group over
-- the last p_minutes minutes (0 = all).
CREATE FUNCTION tmm_select_grouptracklog_build148(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_device_key bigint, p_minutes integer)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT * FROM tmm_track_rows(v_me, tmm_enc(p_group_key, t), tmm_enc(p_device_key, t)::integer,
            CASE WHEN p_minutes > 0 THEN tmm_getepochms() - p_minutes * 60000::bigint END, false)
        ORDER BY "LogID";
    RETURN NEXT rs_data;
END $$;

-- The same for a member's sensor (full sensor id): its scans with their location.
CREATE FUNCTION tmm_select_grouptracklog_sensor_build148(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_sensor_key bigint, p_minutes integer)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT s.sensor_log_id AS "LogID", v_group AS "RegGroupID", s.tmm_id AS "TMM_ID",
               s.full_sensor_id AS "BMsensorFullSensorID", s.json_data AS "jsonData",
               l.location_provider AS "LocationProvider", l.latitude AS "Latitude", l.longitude AS "Longitude",
               l.altitude AS "Altitude", l.accuracy AS "Accuracy", l.bearing AS "Bearing", l.speed AS "Speed",
               s.scan_ms AS "LocTime_ms"
        FROM l2_bmsensorlog s
        LEFT JOIN LATERAL (
            SELECT * FROM l2_tracklog x WHERE x.tmm_id = s.tmm_id AND x.loc_time_ms <= s.scan_ms
            ORDER BY x.loc_time_ms DESC LIMIT 1) l ON true
        WHERE s.full_sensor_id = tmm_enc(p_sensor_key, t)
          AND s.scan_ms >= CASE WHEN p_minutes > 0 THEN tmm_getepochms() - p_minutes * 60000::bigint ELSE 0 END
        ORDER BY s.sensor_log_id;
    RETURN NEXT rs_data;
END $$;
