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
-- The data sets carry the client's own column names: the app stores a server row through the
-- column list of its local table (DatabaseHelper: GroupTable, MemberTable, PlaceTable,
-- GroupLinkTable, StoryEventTable, TaskTable, ListItems), and looks each column up by name;
-- net.casper's CRowMetaData matches names without regard to case, so the tables below use the
-- client's names as plain (lower case) SQL names. The values a client sends in a fixed order
-- (member 25, story event 31, task template 46, task 56, sensor log 22) are stored in the column
-- of the same place in that order.
--
-- Licence and expiry: nothing here grants them. LicenseExpires, LicenseType, AppMode, RegEnabled
-- and the registration keys eRegKey/eRegKey2 come from tmm_device columns, and GroupExpires_ms
-- from l2_group.groupexpires_ms; all of them are NULL unless test code sets them. A purchase is
-- recorded only.
--
-- Load with:  psql -v ON_ERROR_STOP=1 -f schema.sql <db>   (as a superuser: tmm_value below)

SET client_min_messages = warning;

-- ---------------------------------------------------------------------------------------------
-- tmm_value: a text type that takes any literal the client's DatabaseConnection.formatSqlValue
-- writes ('text', 123, 1.500000, TRUE, null). It is the type of every value parameter, so that a
-- call matches whatever Java type the client's field has; tmm_int, tmm_real and tmm_txt turn it
-- into the type of the column it is stored in.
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
    -- licence and registration keys: set by test code only (NULL = none). license_expires is UTC.
    reg_key bigint, reg_key2 bigint, license_type text, license_expires timestamp, app_mode integer, reg_enabled integer,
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

-- Groups (the client's L2GroupRegister has one row per group of the device).
CREATE TABLE l2_group (
    RegGroupID bigserial PRIMARY KEY,
    -- the 13 values of tmm_insert_newgroup_build141 / tmm_update_group_build136, in their order
    GroupLabel text, GroupName text, ThumbnailName text, IconPhoto text, ProfilePhoto text,
    ProfilePaint text, ProfileText text, PrivacyMode bigint, Phone text, Email text, Web text,
    Efficacy bigint, HeartbeatInterval bigint,
    ThemeColour text,                   -- tmm_update_groupcolour
    OwnerTMM_ID integer REFERENCES tmm_device,
    GroupExpires_ms bigint,             -- validity: set by test code only (NULL = not valid)
    LastMemberDelete_ms bigint,
    CreateTimestamp_ms bigint NOT NULL, LastUpdate_ms bigint NOT NULL,
    -- kept by the server only
    creator_member_id text, options_text text, story_text text,
    -- tmm_setgroupparameters2, in its order (NULL = the tmm_config value, options off)
    member_limit bigint, place_limit bigint, option1 bigint, option2 bigint, option3 bigint,
    hb_refresh_s bigint,                -- heartbeat (update) period, seconds
    deleted_ms bigint
);

-- Members of a group (the client's L2GroupDevices): an app installation (TMM_ID), a member
-- without a device yet (who may have an invite key to join with), or a BlueMaestro sensor.
CREATE TABLE l2_group_member (
    RegGroupMemberID bigserial PRIMARY KEY,
    RegGroupID bigint NOT NULL REFERENCES l2_group,
    TMM_ID integer REFERENCES tmm_device,
    -- the 24 values after RegGroupMemberID of tmm_insertorupdate_member_build140, in their order
    MemberLabel text, MemberName text, Email text, Phone text, Web text, MemberIcon text,
    MemberOrder bigint, Permissions bigint, Info1 text, Info2 text, MemberFlags bigint,
    SmsFlags bigint, Info3 text, AndroidFlags bigint, Info4 text, ImageData text,
    BMsensorFullSensorID bigint, BMsensorID bigint, BMsensorLabel text, BMsensorType bigint,
    EmojiTag text, IconID bigint, MemberColour text, Note text,
    BMsensorKey bigint,                 -- the key a sensor chart is asked with (tmm_select_group_bmsensorlog_*)
    InviteKey bigint, InviteExpires_ms bigint,
    GotoPlaceID bigint, GotoPlace text, -- tmm_update_gotoplace
    -- kept by the server only
    is_owner boolean NOT NULL DEFAULT false,
    privacy_flags bigint NOT NULL DEFAULT 0,   -- consent bits (ContactsSection): 2 heartbeat, 4 location
    join_pending_ms bigint,             -- set while a join waits for a member (tmm_groupinvitejoin_build110)
    MemberSince_ms bigint NOT NULL, LastUpdate_ms bigint NOT NULL, deleted_ms bigint
);

CREATE TABLE l2_place (
    PlaceID bigserial PRIMARY KEY,
    RegGroupID bigint NOT NULL REFERENCES l2_group,
    PlaceLabel text,
    -- the 13 values of tmm_insertorupdateordelete_groupplace_build126 after the label, in their order
    PlaceName text, Latitude double precision, Longitude double precision, Radius double precision,
    PlaceType text, EnterAlert bigint, ExitAlert bigint, DayMask bigint, Start_ms bigint, End_ms bigint,
    TimeZone text, Flags bigint, Note text,
    OwnerTMM_ID integer,
    CreateTimestamp_ms bigint NOT NULL, LastUpdate_ms bigint NOT NULL, deleted_ms bigint
);
-- The app keeps a journey's goal in one number (0 none, 1 free text, else the place's id), so a
-- place id is never 0 or 1.
ALTER SEQUENCE l2_place_placeid_seq RESTART WITH 2;

-- A publisher group's subscription key (subscriber_group_id NULL), or a link between two groups.
CREATE TABLE l2_group_link (
    LinkID bigserial PRIMARY KEY,
    PublisherGroupID bigint NOT NULL REFERENCES l2_group,
    SubscriberGroupID bigint REFERENCES l2_group,
    SubscriptionKey bigint, KeyExpires_ms bigint,
    Blocked_ms bigint,
    BlockedByTMM_ID integer,            -- the device that blocked the link
    LinkTimestamp_ms bigint NOT NULL, LastUpdate_ms bigint NOT NULL, deleted_ms bigint
);

CREATE TABLE tmm_storyevent (
    EventLogID bigserial PRIMARY KEY,
    TMM_ID integer,                     -- the device that sent the event
    -- the 31 values of tmm_insert_tmm_storyevent_build136, in their order
    RegGroupID bigint, EventCode bigint, EventType bigint, EventText text, EventDetail text,
    PlaceID bigint, PlaceName text, Latitude double precision, Longitude double precision,
    Accuracy double precision, Speed double precision, Distance double precision,
    RegGroupMemberID bigint, Start_ms bigint, End_ms bigint, Flags bigint, MemberName text,
    Colour bigint, Icon text, Tag1 text, Tag2 text, Tag3 text, Tag4 text, Tag5 text, Tag6 text,
    Tag7 text, Tag8 text, Tag9 text, CreateTimestamp_ms bigint, UpdateTimestamp_ms bigint,
    DeleteTimestamp_ms bigint,
    LastUpdate_ms bigint NOT NULL
);

-- Task templates (the client's TMM_TaskTemplates).
CREATE TABLE tmm_tasktemplate (
    TaskTemplateID bigserial PRIMARY KEY,
    RegGroupID bigint,
    TMM_ID integer,                     -- the device that made the template
    TemplateKey text,
    OwnerMemberID bigint, OwnerName text,
    -- the 46 values of tmm_insertorupdateordelete_tasktemplate_build138, in their order
    TaskPreset bigint, TaskName text, TaskIcon text, TaskOrder bigint, Flags bigint, Start_ms bigint,
    Duration_ms bigint, End_ms bigint, ActiveFlag bigint, NextScheduled_ms bigint, FromPlaceID bigint,
    FromPlaceName text, FromLatitude double precision, FromLongitude double precision, ToPlaceID bigint,
    ToPlaceName text, ToLatitude double precision, ToLongitude double precision, StartLabel text,
    CompleteLabel text, ConfirmLabel text, CancelLabel text, DoubleLabel text, LongLabel text,
    PhotoLabel text, StringLabel text, Progress1Label text, Progress2Label text, Progress3Label text,
    EstCompleteLabel text, NotesLabel text, NearPlaceLabel text, SignatureLabel text, DistanceLabel text,
    ContactOne text, ContactTwo text, Notes text, PlaceSmsFormat text, CancelSmsFormat text,
    ActorMemberID bigint, ActorName text, ActeeName text, ExtraText text, GroupOrder bigint,
    ImageData text, PaintData text,
    CreateTimestamp_ms bigint NOT NULL, LastUpdate_ms bigint NOT NULL, LastDelete_ms bigint
);

-- Task items, one per action on a template (the client's TMM_Tasks).
CREATE TABLE tmm_task (
    TaskLogID bigserial PRIMARY KEY,
    RegGroupID bigint,
    TMM_ID integer,                     -- the device that sent the item
    MemberKey text,
    -- the 56 values of tmm_insertorupdateordelete_task_build138, in their order
    FromTemplateID bigint, RegGroupMemberID bigint, Scheduled_ms bigint, CreateTimestamp_ms bigint,
    Override_ms bigint, Start_ms bigint, Ack_ms bigint, Complete_ms bigint, Cancel_ms bigint,
    End_ms bigint, Progress1_ms bigint, Progress2_ms bigint, Progress3_ms bigint, EstComplete_ms bigint,
    Double_ms bigint, Long_ms bigint, String_ms bigint, Photo_ms bigint, RecordAlt_ms bigint,
    Report_ms bigint, DoubleValue double precision, LongValue bigint, StringValue text, ActorName text,
    Headline text, Subtitle text, Kind bigint, TitleKey text, StartLabel text, CompleteLabel text,
    CancelLabel text, DoubleLabel text, LongLabel text, StringLabel text, PhotoLabel text,
    Progress1Label text, Progress2Label text, Progress3Label text, EstCompleteLabel text,
    GroupColour text, GroupIcon text, ValueU text, ValueV text, ValueX text, ValueY text, ValueZ text,
    ValueA text, ExtraC text, ExtraE text, ExtraF text, ExtraG text, ExtraU text, ExtraV text,
    ExtraX text, Photo1 text, Photo2 text,
    LastUpdate_ms bigint NOT NULL
);

-- The app's location log rows (LevLib.db LocationLog).
CREATE TABLE l2_tracklog (
    LogID bigserial PRIMARY KEY,
    TMM_ID integer NOT NULL,
    LocationProvider text, Latitude double precision, Longitude double precision,
    Altitude double precision, Accuracy double precision, Bearing double precision, Speed double precision,
    LocTime_ms bigint, LocTimeUTC text, PrivacyGroups text,
    inserted_ms bigint NOT NULL
);

-- BlueMaestro scans (the client's L2BMSensorLog).
CREATE TABLE l2_bmsensorlog (
    SensorLogID bigserial PRIMARY KEY,
    TMM_ID integer NOT NULL,            -- the device that scanned
    -- the 22 values of tmm_insert_l2_bmsensorlog_tracklog_build148, in their order
    DeviceAddress text, DeviceName text, BMsensorFullSensorID bigint, BMsensorID bigint,
    BMsigID bigint, Version bigint, Mode bigint, Battery bigint, RSSI bigint, LogInterval_s bigint,
    LogCount bigint, Latitude double precision, Longitude double precision, Altitude double precision,
    Accuracy double precision, Speed double precision, Bearing double precision, LocTime_ms bigint,
    LocationProvider text, LocationLogID bigint, PrivacyGroups text, RegGroupID bigint,
    Scan_ms bigint NOT NULL, SensorJSON text,
    inserted_ms bigint NOT NULL
);

CREATE TABLE tmm_systemlog (
    LogID bigserial PRIMARY KEY,
    TMM_ID integer,
    -- LevDbSync.insertSystemLog: the row's module, device time, text and UTC time
    module text, device_time_ms text, sys_info text, device_time_utc text,
    inserted_ms bigint NOT NULL
);

-- In-app purchases are recorded only: a purchase grants nothing here.
CREATE TABLE tmm_purchase (
    PurchaseLogID bigserial PRIMARY KEY,
    TMM_ID integer,
    -- LevActivityFrag_Iab.PurchaseRecord as LevDbSync.insertOrUpdatePurchase sends it
    user_id text, member_id text, plan_name text, plan_expiry text, account_profile text,
    product_id text, purchase_time text, order_id text, purchase_state text, auto_renewing text,
    product_type text, original_json text, package_name text, signature text, purchase_token text,
    response_code text, response_message text, is_success text, extra_flag text, extra_text text,
    LastUpdate_ms bigint NOT NULL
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

-- A value as a whole number (a Java Long, Integer or Boolean as the client writes it), or NULL.
CREATE FUNCTION tmm_int(v tmm_value) RETURNS bigint LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN lower(v::text) IN ('true', 't') THEN 1
                WHEN lower(v::text) IN ('false', 'f') THEN 0
                WHEN v::text ~ '^\s*-?[0-9]+(\.[0-9]*)?\s*$' THEN trunc(v::text::numeric)::bigint END
$$;

-- A value as a floating point number (a Java Double as "%f" writes it), or NULL.
CREATE FUNCTION tmm_real(v tmm_value) RETURNS double precision LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN v::text ~ '^\s*[-+]?([0-9]+\.?[0-9]*|\.[0-9]+)([eE][-+]?[0-9]+)?\s*$'
                THEN v::text::double precision END
$$;

CREATE FUNCTION tmm_txt(v tmm_value) RETURNS text LANGUAGE sql IMMUTABLE AS $$
    SELECT v::text
$$;

-- A time the client writes as 'yyyy-MM-dd HH:mm:ss', or NULL.
CREATE FUNCTION tmm_time(v tmm_value) RETURNS timestamp LANGUAGE sql IMMUTABLE AS $$
    SELECT CASE WHEN v::text ~ '^\s*[0-9]{4}-[0-9]{2}-[0-9]{2}( [0-9]{2}:[0-9]{2}(:[0-9]{2}(\.[0-9]*)?)?)?\s*$'
                THEN v::text::timestamp END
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

-- The caller's member row in a group (not deleted, not waiting to be let in), or NULL.
CREATE FUNCTION tmm_member_of(p_tmm_id integer, p_group_id bigint) RETURNS bigint LANGUAGE sql STABLE AS $$
    SELECT m.RegGroupMemberID FROM l2_group_member m JOIN l2_group g USING (RegGroupID)
    WHERE m.TMM_ID = p_tmm_id AND m.RegGroupID = p_group_id
      AND m.deleted_ms IS NULL AND m.join_pending_ms IS NULL AND g.deleted_ms IS NULL
    ORDER BY m.RegGroupMemberID LIMIT 1
$$;

-- The groups the caller belongs to (not those it waits to be let in).
CREATE FUNCTION tmm_my_groups(p_tmm_id integer) RETURNS SETOF bigint LANGUAGE sql STABLE AS $$
    SELECT DISTINCT m.RegGroupID FROM l2_group_member m JOIN l2_group g USING (RegGroupID)
    WHERE m.TMM_ID = p_tmm_id AND m.deleted_ms IS NULL AND m.join_pending_ms IS NULL
      AND g.deleted_ms IS NULL
$$;

-- The group of a place, a template, a task or a member when the caller belongs to it, or NULL.
CREATE FUNCTION tmm_group_of_member(p_tmm_id integer, p_member bigint) RETURNS bigint LANGUAGE sql STABLE AS $$
    SELECT m.RegGroupID FROM l2_group_member m
    WHERE m.RegGroupMemberID = p_member AND m.RegGroupID IN (SELECT tmm_my_groups(p_tmm_id))
$$;

CREATE FUNCTION tmm_group_of_place(p_tmm_id integer, p_place bigint) RETURNS bigint LANGUAGE sql STABLE AS $$
    SELECT p.RegGroupID FROM l2_place p
    WHERE p.PlaceID = p_place AND p.RegGroupID IN (SELECT tmm_my_groups(p_tmm_id))
$$;

CREATE FUNCTION tmm_group_of_template(p_tmm_id integer, p_template bigint) RETURNS bigint LANGUAGE sql STABLE AS $$
    SELECT x.RegGroupID FROM tmm_tasktemplate x
    WHERE x.TaskTemplateID = p_template AND x.RegGroupID IN (SELECT tmm_my_groups(p_tmm_id))
$$;

-- The group a new place, template or task goes into when the client's values name none: the
-- group the caller joined last. (The client sends no group with a new place or template.)
CREATE FUNCTION tmm_default_group(p_tmm_id integer) RETURNS bigint LANGUAGE sql STABLE AS $$
    SELECT m.RegGroupID FROM l2_group_member m
    WHERE m.TMM_ID = p_tmm_id AND m.RegGroupID IN (SELECT tmm_my_groups(p_tmm_id))
    ORDER BY m.MemberSince_ms DESC, m.RegGroupMemberID DESC LIMIT 1
$$;

-- Group watermarks returned after group changes: GroupLastUpdate_ms, GroupCount, GroupChecksum
-- (the sum of the caller's group ids).
CREATE FUNCTION tmm_group_marks(rs_out refcursor, p_tmm_id integer, p_code integer, p_text text) RETURNS refcursor
LANGUAGE plpgsql AS $$
BEGIN
    OPEN rs_out FOR
        SELECT p_code AS "ReturnCode", p_text AS "ResultText",
               coalesce(max(g.LastUpdate_ms), 0) AS "GroupLastUpdate_ms",
               count(g.RegGroupID) AS "GroupCount",
               coalesce(sum(g.RegGroupID), 0)::bigint AS "GroupChecksum"
        FROM l2_group g WHERE g.RegGroupID IN (SELECT tmm_my_groups(p_tmm_id));
    RETURN rs_out;
END $$;

-- A 6-digit key not in use by another open invite / link key.
CREATE FUNCTION tmm_new_key() RETURNS bigint LANGUAGE plpgsql AS $$
DECLARE
    v_key bigint;
BEGIN
    LOOP
        v_key := 100000 + floor(random() * 900000)::bigint;
        EXIT WHEN NOT EXISTS (SELECT 1 FROM l2_group_member WHERE InviteKey = v_key AND deleted_ms IS NULL)
              AND NOT EXISTS (SELECT 1 FROM l2_group_link WHERE SubscriptionKey = v_key AND deleted_ms IS NULL);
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
        (SELECT coalesce(max(LastUpdate_ms), 0) FROM l2_group WHERE RegGroupID IN (SELECT id FROM my)),
        (SELECT count(*) FROM tmm_storyevent WHERE RegGroupID IN (SELECT id FROM my) OR TMM_ID = p_tmm_id),
        (SELECT coalesce(max(LastUpdate_ms), 0) FROM tmm_storyevent WHERE RegGroupID IN (SELECT id FROM my) OR TMM_ID = p_tmm_id),
        (SELECT coalesce(max(LastUpdate_ms), 0) FROM tmm_tasktemplate WHERE RegGroupID IN (SELECT id FROM my) OR TMM_ID = p_tmm_id),
        (SELECT coalesce(max(LastDelete_ms), 0) FROM tmm_tasktemplate WHERE RegGroupID IN (SELECT id FROM my) OR TMM_ID = p_tmm_id),
        (SELECT count(*) FROM tmm_task WHERE RegGroupID IN (SELECT id FROM my) OR TMM_ID = p_tmm_id),
        (SELECT coalesce(max(LastUpdate_ms), 0) FROM tmm_task WHERE RegGroupID IN (SELECT id FROM my) OR TMM_ID = p_tmm_id),
        (SELECT coalesce(max(LastUpdate_ms), 0) FROM l2_place WHERE RegGroupID IN (SELECT id FROM my)),
        (SELECT coalesce(max(LastUpdate_ms), 0) FROM l2_group_link WHERE PublisherGroupID IN (SELECT id FROM my) OR SubscriberGroupID IN (SELECT id FROM my)),
        (SELECT coalesce(max(LastUpdate_ms), 0) FROM l2_group_member WHERE RegGroupID IN (SELECT id FROM my)),
        (SELECT coalesce(max(LastMemberDelete_ms), 0) FROM l2_group WHERE RegGroupID IN (SELECT id FROM my)))
$$;

-- ---------------------------------------------------------------------------------------------
-- Registration and device (DbTmmService)

-- DbTmmService.saveRegisterDeviceApp. Keys K1..K8, the two cipher keys, then the device. A new
-- installation gets ReturnCode 1 (first time), a known one (its TMM_ID with its device and install
-- keys) 0. The licence, the registration keys and the app mode are the device's columns as test
-- code set them (none by default).
CREATE FUNCTION tmm_saveregisterdeviceapp_build141(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, k6 bigint, k7 bigint, k8 bigint,
    k9 bigint, k10 bigint,
    p_server_host tmm_value, p_user_tag tmm_value, p_device_name tmm_value, p_config_text tmm_value,
    p_device_id tmm_value, p_manufacturer tmm_value, p_manufacturer_override tmm_value, p_brand tmm_value,
    p_model tmm_value, p_hardware_a tmm_value, p_hardware_b tmm_value, p_hardware_c tmm_value,
    p_os_version tmm_value, p_bootloader tmm_value, p_build_id tmm_value, p_radio tmm_value,
    p_fingerprint tmm_value, p_incremental tmm_value, t bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_now bigint := tmm_getepochms();
    v_code integer := 0;
    d tmm_device;
BEGIN
    SELECT * INTO d FROM tmm_device
    WHERE unregistered_ms IS NULL AND tmm_id = tmm_enc(k2, t)
      AND device_key IS NOT DISTINCT FROM tmm_enc(k3, t) AND install_key IS NOT DISTINCT FROM tmm_enc(k4, t);
    IF NOT FOUND THEN
        INSERT INTO tmm_device (registered_ms) VALUES (v_now) RETURNING * INTO d;
        v_code := 1;
    END IF;
    UPDATE tmm_device SET
        license_key = tmm_enc(k1, t), device_key = tmm_enc(k3, t), install_key = tmm_enc(k4, t),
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
               to_char(d.license_expires, 'YYYY-MM-DD HH24:MI:SS') AS "LicenseExpires",
               d.license_type AS "LicenseType", d.app_mode AS "AppMode", d.reg_enabled AS "RegEnabled",
               tmm_cfg('TMMHBRefresh')::bigint AS "TMMHBRefresh",
               (SELECT count(*) FROM tmm_my_groups(d.tmm_id)) AS "GroupCount",
               tmm_enc(coalesce(d.reg_key, 0), t) AS "eRegKey", tmm_enc(coalesce(d.reg_key2, 0), t) AS "eRegKey2",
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
    p_auto_register tmm_value, p_group_state tmm_value,
    p_terms_version tmm_value, p_privacy_version tmm_value, p_accepted_terms tmm_value,
    p_accepted_privacy tmm_value, p_terms_consent_ms tmm_value, p_privacy_consent_ms tmm_value,
    p_location_consent_ms tmm_value, p_terms_deny_ms tmm_value, p_privacy_deny_ms tmm_value,
    p_location_deny_ms tmm_value,
    p_manufacturer tmm_value, p_brand tmm_value, p_model tmm_value, p_os_version tmm_value,
    p_bootloader tmm_value, p_build_id tmm_value, p_radio tmm_value, p_fingerprint tmm_value,
    p_incremental tmm_value)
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
    p_diag_text tmm_value, p_time_d tmm_value, p_locale_text tmm_value, p_group_summary tmm_value,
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
        diag_text = CASE WHEN p_diag_text::text <> '' THEN p_diag_text::text ELSE diag_text END,
        time_d = p_time_d, locale_text = p_locale_text, group_summary = p_group_summary,
        group_state = p_group_state, last_heartbeat_ms = tmm_getepochms()
    WHERE tmm_id = v_me
    RETURNING * INTO d;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText",
               to_char(d.license_expires, 'YYYY-MM-DD HH24:MI:SS') AS "LicenseExpires",
               d.license_type AS "LicenseType", d.app_mode AS "AppMode", d.reg_enabled AS "RegEnabled",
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
    p_unreg_id tmm_value, p_connection_name tmm_value, p_install_key tmm_value, p_server_host tmm_value,
    p_user_tag tmm_value, p_manufacturer tmm_value, p_manufacturer_override tmm_value, p_brand tmm_value,
    p_model tmm_value, p_hardware_a tmm_value, p_hardware_b tmm_value, p_hardware_c tmm_value,
    p_os_version tmm_value, p_bootloader tmm_value, p_build_id tmm_value, p_radio tmm_value,
    p_fingerprint tmm_value, p_incremental tmm_value, p_build_text tmm_value, p_build_number tmm_value,
    p_language_code tmm_value, p_country_code tmm_value, p_network_text tmm_value, p_tmm_id tmm_value)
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
        country_code = p_country_code, network_text = p_network_text, tmm_id = tmm_int(p_tmm_id),
        last_update_ms = tmm_getepochms()
    WHERE unreg_id = tmm_int(p_unreg_id)
    RETURNING unreg_id INTO v_id;
    IF v_id IS NULL THEN
        INSERT INTO tmm_unregistered (connection_name, install_key, server_host, user_tag, manufacturer,
            manufacturer_override, brand, model, hardware_a, hardware_b, hardware_c, os_version,
            bootloader, build_id, radio, fingerprint, incremental, build_text, build_number,
            language_code, country_code, network_text, tmm_id, last_update_ms)
        VALUES (p_connection_name, p_install_key, p_server_host, p_user_tag, p_manufacturer,
            p_manufacturer_override, p_brand, p_model, p_hardware_a, p_hardware_b, p_hardware_c,
            p_os_version, p_bootloader, p_build_id, p_radio, p_fingerprint, p_incremental, p_build_text,
            p_build_number, p_language_code, p_country_code, p_network_text, tmm_int(p_tmm_id), tmm_getepochms())
        RETURNING unreg_id INTO v_id;
    END IF;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "UnReg_ID";
    RETURN NEXT rs_out;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Groups (LevDbSync)

-- LevDbSync.refreshGroupRegister: the caller's groups, one row each, in the columns of the client's
-- L2GroupRegister (GroupCursorReader), with the caller's own standing in each (AmIOwner,
-- AmIPending, PrivacyFlags). A group the caller waits to be let in comes with AmIPending 1.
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
        SELECT DISTINCT ON (g.RegGroupID)
               g.RegGroupID, g.GroupLabel, g.GroupName, g.ThumbnailName, g.IconPhoto, g.ProfilePhoto,
               g.ProfilePaint, g.ProfileText, g.PrivacyMode, g.Phone, g.Email, g.Web, g.Efficacy,
               g.HeartbeatInterval, g.ThemeColour, g.OwnerTMM_ID,
               (SELECT coalesce(o.MemberLabel, d.device_name) FROM l2_group_member o
                LEFT JOIN tmm_device d ON d.tmm_id = o.TMM_ID
                WHERE o.RegGroupID = g.RegGroupID AND o.TMM_ID = g.OwnerTMM_ID AND o.deleted_ms IS NULL
                ORDER BY o.RegGroupMemberID LIMIT 1) AS OwnerName,
               CASE WHEN m.is_owner THEN 1 ELSE 0 END::bigint AS AmIOwner,
               CASE WHEN m.join_pending_ms IS NULL THEN 0 ELSE 1 END::bigint AS AmIPending,
               m.privacy_flags AS PrivacyFlags,
               g.GroupExpires_ms,
               (SELECT count(*) FROM l2_group_member x
                WHERE x.RegGroupID = g.RegGroupID AND x.deleted_ms IS NULL) AS MemberCount,
               g.CreateTimestamp_ms, g.LastUpdate_ms
        FROM l2_group_member m
        JOIN l2_group g ON g.RegGroupID = m.RegGroupID
        WHERE m.TMM_ID = v_me AND m.deleted_ms IS NULL AND g.deleted_ms IS NULL
        ORDER BY g.RegGroupID, m.join_pending_ms NULLS FIRST, m.RegGroupMemberID;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.insertNewGroup: the group and the creator's (owner's) membership; "Tutor_..." in the
-- options also adds the tutor member of tmm_config. The creator's member id, the options and the
-- story texts are kept. The new group has no validity (GroupExpires_ms NULL).
CREATE FUNCTION tmm_insert_newgroup_build141(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_label tmm_value, p_name tmm_value, p_thumbnail_name tmm_value, p_icon_photo tmm_value,
    p_profile_photo tmm_value, p_profile_paint tmm_value, p_profile_text tmm_value,
    p_privacy_mode tmm_value, p_phone tmm_value, p_email tmm_value, p_web tmm_value,
    p_efficacy tmm_value, p_creator_member tmm_value, p_heartbeat tmm_value,
    p_options tmm_value, p_story tmm_value)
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
    INSERT INTO l2_group (GroupLabel, GroupName, ThumbnailName, IconPhoto, ProfilePhoto, ProfilePaint,
        ProfileText, PrivacyMode, Phone, Email, Web, Efficacy, HeartbeatInterval, OwnerTMM_ID,
        CreateTimestamp_ms, LastUpdate_ms, creator_member_id, options_text, story_text)
    VALUES (tmm_txt(p_label), tmm_txt(p_name), tmm_txt(p_thumbnail_name), tmm_txt(p_icon_photo),
        tmm_txt(p_profile_photo), tmm_txt(p_profile_paint), tmm_txt(p_profile_text), tmm_int(p_privacy_mode),
        tmm_txt(p_phone), tmm_txt(p_email), tmm_txt(p_web), tmm_int(p_efficacy), tmm_int(p_heartbeat), v_me,
        v_now, v_now, tmm_txt(p_creator_member), tmm_txt(p_options), tmm_txt(p_story))
    RETURNING RegGroupID INTO v_group;
    INSERT INTO l2_group_member (RegGroupID, TMM_ID, is_owner, MemberLabel, MemberSince_ms, LastUpdate_ms)
    SELECT v_group, v_me, true, coalesce(nullif(split_part(d.config_text, E'\n', 1), ''), d.device_name), v_now, v_now
    FROM tmm_device d WHERE d.tmm_id = v_me;
    v_tutor := nullif(tmm_cfg('Tutor_TMM_ID'), '')::integer;
    IF tmm_txt(p_options) LIKE 'Tutor\_%' AND v_tutor <> v_me AND v_tutor IN (SELECT tmm_id FROM tmm_device) THEN
        INSERT INTO l2_group_member (RegGroupID, TMM_ID, MemberLabel, MemberSince_ms, LastUpdate_ms)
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
    p_efficacy tmm_value, p_heartbeat tmm_value)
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
    UPDATE l2_group SET GroupLabel = tmm_txt(p_label), GroupName = tmm_txt(p_name),
        ThumbnailName = tmm_txt(p_thumbnail_name), IconPhoto = tmm_txt(p_icon_photo),
        ProfilePhoto = tmm_txt(p_profile_photo), ProfilePaint = tmm_txt(p_profile_paint),
        ProfileText = tmm_txt(p_profile_text), PrivacyMode = tmm_int(p_privacy_mode),
        Phone = tmm_txt(p_phone), Email = tmm_txt(p_email), Web = tmm_txt(p_web),
        Efficacy = tmm_int(p_efficacy), HeartbeatInterval = tmm_int(p_heartbeat),
        LastUpdate_ms = tmm_getepochms()
    WHERE RegGroupID = v_group;
    RETURN NEXT tmm_status(rs_out, 1, 'Group updated');
END $$;

-- LevDbSync.updateGroupColour: the group's ThemeColour.
CREATE FUNCTION tmm_update_groupcolour(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint, p_colour tmm_value)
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
    UPDATE l2_group SET ThemeColour = tmm_txt(p_colour), LastUpdate_ms = tmm_getepochms() WHERE RegGroupID = v_group;
    RETURN NEXT tmm_status(rs_out, 1, 'Colour updated');
END $$;

-- LevDbSync.groupDelete: the caller leaves the group; the group goes when no member with a
-- device is left. An owner who leaves hands the group to the longest-standing member with a device.
CREATE FUNCTION tmm_delete_last_realmember_and_group(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
    v_now bigint := tmm_getepochms();
    v_heir l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET deleted_ms = v_now, LastUpdate_ms = v_now
    WHERE RegGroupID = v_group AND TMM_ID = v_me AND deleted_ms IS NULL;
    UPDATE l2_group SET LastMemberDelete_ms = v_now, LastUpdate_ms = v_now WHERE RegGroupID = v_group;
    SELECT * INTO v_heir FROM l2_group_member
    WHERE RegGroupID = v_group AND TMM_ID IS NOT NULL AND deleted_ms IS NULL AND join_pending_ms IS NULL
    ORDER BY MemberSince_ms, RegGroupMemberID LIMIT 1;
    IF NOT FOUND THEN
        UPDATE l2_group SET deleted_ms = v_now WHERE RegGroupID = v_group;
        UPDATE l2_group_member SET deleted_ms = v_now, LastUpdate_ms = v_now
        WHERE RegGroupID = v_group AND deleted_ms IS NULL;
        RETURN NEXT tmm_group_marks(rs_out, v_me, 1, 'Group deleted');
    ELSE
        IF NOT EXISTS (SELECT 1 FROM l2_group_member WHERE RegGroupID = v_group AND is_owner AND deleted_ms IS NULL) THEN
            UPDATE l2_group_member SET is_owner = true, LastUpdate_ms = v_now
            WHERE RegGroupMemberID = v_heir.RegGroupMemberID;
            UPDATE l2_group SET OwnerTMM_ID = v_heir.TMM_ID WHERE RegGroupID = v_group;
        END IF;
        RETURN NEXT tmm_group_marks(rs_out, v_me, 1, 'Left the group');
    END IF;
END $$;

-- LevDbSync.selectGroupCostParameters: prices of tmm_config and the group's counts and options
-- (rs_data, one row, read by name with CDataRowSet.getInt / getFloat: every column is non-NULL).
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
                   coalesce(g.member_limit, tmm_cfg('MemberLimit')::bigint)::integer AS member_limit,
                   coalesce(g.place_limit, tmm_cfg('PlaceLimit')::bigint)::integer AS place_limit,
                   (SELECT count(*) FROM l2_group_member WHERE RegGroupID = v_group AND deleted_ms IS NULL)::integer AS members,
                   (SELECT count(*) FROM l2_place WHERE RegGroupID = v_group AND deleted_ms IS NULL)::integer AS places,
                   coalesce(g.option1, 0)::integer AS option1, coalesce(g.option2, 0)::integer AS option2,
                   coalesce(g.option3, 0)::integer AS option3,
                   coalesce(g.hb_refresh_s, tmm_cfg('TMMHBRefresh')::bigint)::integer AS hb_refresh_s
            FROM l2_group g WHERE g.RegGroupID = v_group),
        d AS (
            SELECT c.*, (CASE WHEN option1 <> 0 THEN opt1 ELSE 0 END + CASE WHEN option2 <> 0 THEN opt2 ELSE 0 END
                         + CASE WHEN option3 <> 0 THEN opt3 ELSE 0 END) AS options_cost
            FROM c),
        -- the daily total worked out as GroupCostOptions does: each weight per 5 of the limits,
        -- each term cut to whole tokens
        e AS (
            SELECT d.*, (basic + options_cost + member_weight * member_limit / 5 + place_weight * place_limit / 5
                         + member_place_weight * member_limit * place_limit / 5) * (100 - discount) / 100 AS total
            FROM d)
        SELECT tokens_per_gbp AS "TokensPerGBP", discount AS "PercentDiscount",
               basic AS "DailyBasicTokenCost", opt1 AS "DailyOption1TokenCost",
               opt2 AS "DailyOption2TokenCost", opt3 AS "DailyOption3TokenCost",
               member_weight AS "MemberCostWeight", place_weight AS "PlaceCostWeight",
               member_place_weight AS "MemberPlaceCostWeight", member_limit AS "MemberLimit",
               place_limit AS "PlaceLimit", members AS "MemberCount", places AS "PlaceCount",
               options_cost AS "DailyOptionsTokenCost", total AS "DailyTotalTokenCost",
               coalesce(total * 30.0 / nullif(tokens_per_gbp, 0), 0)::real AS "GBPfor30days",
               option1 AS "Option1", option2 AS "Option2", option3 AS "Option3",
               hb_refresh_s AS "TMMHBRefresh"
        FROM e;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.setGroupParameters: the options edited in GroupCostOptions, in the client's order
-- (member limit, place limit, options 1-3, then the heartbeat period in seconds), read back by
-- tmm_select_groupcostparameters. Options change nothing of the group's validity.
CREATE FUNCTION tmm_setgroupparameters2(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_member_limit tmm_value, p_place_limit tmm_value, p_option1 tmm_value, p_option2 tmm_value,
    p_option3 tmm_value, p_hb_refresh_s tmm_value)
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
    UPDATE l2_group SET member_limit = tmm_int(p_member_limit), place_limit = tmm_int(p_place_limit),
        option1 = tmm_int(p_option1), option2 = tmm_int(p_option2), option3 = tmm_int(p_option3),
        hb_refresh_s = tmm_int(p_hb_refresh_s), LastUpdate_ms = tmm_getepochms()
    WHERE RegGroupID = v_group;
    RETURN NEXT tmm_status(rs_out, 1, 'Group parameters saved');
END $$;

-- LevDbSync.setPrivacyConsentFlags: the caller's consent bits in one group, or in all (NULL).
CREATE FUNCTION tmm_setgroupmemberprivacyconsentflags(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value, p_flags tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_int(p_group_id);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF v_group IS NOT NULL AND tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET privacy_flags = coalesce(tmm_int(p_flags), 0), LastUpdate_ms = tmm_getepochms()
    WHERE TMM_ID = v_me AND deleted_ms IS NULL AND (v_group IS NULL OR RegGroupID = v_group);
    RETURN NEXT tmm_status(rs_out, 1, 'Privacy consent saved');
END $$;

-- LevDbSync.refreshGroupDevices: the members of a group (the client's L2GroupDevices columns,
-- EventRecordCursor) changed since p_since_ms (0 = all): their own rows, and the heartbeat and
-- last position of their device as far as each member's consent bits let them be seen (2
-- heartbeat, 4 location). A caller still waiting to be let in gets no rows; the members see its
-- waiting join, with the time it asked (StatusData) and the invite key it gave (LinkIdA). The
-- status row has RC (not ReturnCode); -3 when the caller is not a member.
CREATE FUNCTION tmm_select_groupdevicessensors_build140(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_since_ms tmm_value,
    p_group_id tmm_value, p_member tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_int(p_group_id);
    v_since bigint := coalesce(tmm_int(p_since_ms), 0);
    v_pending boolean;
BEGIN
    IF v_me < 0 THEN
        OPEN rs_out FOR SELECT v_me AS "RC", tmm_auth_text(v_me) AS "ResultText";
        RETURN NEXT rs_out;
        RETURN;
    END IF;
    v_pending := EXISTS (SELECT 1 FROM l2_group_member WHERE TMM_ID = v_me AND RegGroupID = v_group
                         AND deleted_ms IS NULL AND join_pending_ms IS NOT NULL);
    IF tmm_member_of(v_me, v_group) IS NULL AND NOT v_pending THEN
        OPEN rs_out FOR SELECT -3 AS "RC", 'Not a group member'::text AS "ResultText";
        RETURN NEXT rs_out;
        RETURN;
    END IF;
    OPEN rs_out FOR
        SELECT 1 AS "RC", 'OK'::text AS "ResultText", g.GroupExpires_ms AS "GroupExpires_ms",
               g.LastMemberDelete_ms AS "LastMemberDelete_ms"
        FROM l2_group g WHERE g.RegGroupID = v_group;
    RETURN NEXT rs_out;
    OPEN rs_data FOR
        SELECT m.RegGroupID, m.RegGroupMemberID, m.TMM_ID, m.MemberLabel, m.MemberName, m.Email, m.Phone,
               m.Web, m.MemberIcon, m.MemberOrder, m.Permissions, m.Info1, m.Info2, m.MemberFlags,
               m.SmsFlags, m.Info3, m.AndroidFlags, m.Info4, m.ImageData, m.BMsensorFullSensorID,
               m.BMsensorID, m.BMsensorLabel, m.BMsensorType, m.EmojiTag, m.IconID, m.MemberColour, m.Note,
               m.BMsensorKey, s.SensorJSON AS BMsensorJSON,
               CASE WHEN m.InviteExpires_ms >= tmm_getepochms() THEN m.InviteKey END AS InviteID,
               m.InviteKey, m.InviteExpires_ms, m.GotoPlace,
               m.join_pending_ms::text AS StatusData,
               CASE WHEN m.join_pending_ms IS NOT NULL THEN m.InviteKey END AS LinkIdA,
               m.MemberSince_ms, NULL::bigint AS MemberUntil_ms,
               CASE WHEN m.TMM_ID IS NULL THEN s.Scan_ms
                    WHEN m.privacy_flags & 2 <> 0 THEN d.last_heartbeat_ms END AS Sys01HBTimeStamp_ms,
               l.Latitude, l.Longitude, NULL::double precision AS Distance_km, NULL::text AS PlaceLabel,
               d.model AS Model, d.os_version AS OSVersion,
               g.LastMemberDelete_ms
        FROM l2_group_member m
        JOIN l2_group g ON g.RegGroupID = m.RegGroupID
        LEFT JOIN tmm_device d ON d.tmm_id = m.TMM_ID
        LEFT JOIN LATERAL (
            SELECT x.Latitude, x.Longitude, x.LocTime_ms FROM l2_tracklog x
            WHERE x.TMM_ID = m.TMM_ID AND m.privacy_flags & 4 <> 0
            ORDER BY x.LocTime_ms DESC, x.LogID DESC LIMIT 1) l ON true
        LEFT JOIN LATERAL (
            SELECT y.SensorJSON, y.Scan_ms FROM l2_bmsensorlog y
            WHERE y.BMsensorFullSensorID = m.BMsensorFullSensorID
            ORDER BY y.Scan_ms DESC, y.SensorLogID DESC LIMIT 1) s ON true
        WHERE m.RegGroupID = v_group AND m.deleted_ms IS NULL
          AND NOT v_pending
          AND (m.LastUpdate_ms > v_since OR d.last_heartbeat_ms > v_since OR l.LocTime_ms > v_since
               OR s.Scan_ms > v_since)
        ORDER BY m.RegGroupMemberID;
    RETURN NEXT rs_data;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Members and invites (LevDbSync)

-- LevDbSync.insertOrUpdateMemberDetails: updates the member given by the first value
-- (RegGroupMemberID), or adds a member. A member without a device whose AndroidFlags ask for an
-- invite (bit 2) gets an invite key (rs_out: invitekey, InviteExpiresUTCms), unless it has one
-- that is still open. A new BlueMaestro sensor id gets a new BMsensorKey.
CREATE FUNCTION tmm_insertorupdate_member_build140(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_member_id tmm_value, v01 tmm_value, v02 tmm_value, v03 tmm_value, v04 tmm_value, v05 tmm_value,
    v06 tmm_value, v07 tmm_value, v08 tmm_value, v09 tmm_value, v10 tmm_value, v11 tmm_value,
    v12 tmm_value, v13 tmm_value, v14 tmm_value, v15 tmm_value, v16 tmm_value, v17 tmm_value,
    v18 tmm_value, v19 tmm_value, v20 tmm_value, v21 tmm_value, v22 tmm_value, v23 tmm_value,
    v24 tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
    v_now bigint := tmm_getepochms();
    v_sensor bigint := tmm_int(v17);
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
    SELECT * INTO m FROM l2_group_member
    WHERE RegGroupMemberID = tmm_int(p_member_id) AND RegGroupID = v_group AND deleted_ms IS NULL;
    IF NOT FOUND THEN
        INSERT INTO l2_group_member (RegGroupID, MemberSince_ms, LastUpdate_ms)
        VALUES (v_group, v_now, v_now)
        RETURNING * INTO m;
    END IF;
    UPDATE l2_group_member SET MemberLabel = tmm_txt(v01), MemberName = tmm_txt(v02), Email = tmm_txt(v03),
        Phone = tmm_txt(v04), Web = tmm_txt(v05), MemberIcon = tmm_txt(v06), MemberOrder = tmm_int(v07),
        Permissions = tmm_int(v08), Info1 = tmm_txt(v09), Info2 = tmm_txt(v10), MemberFlags = tmm_int(v11),
        SmsFlags = tmm_int(v12), Info3 = tmm_txt(v13), AndroidFlags = tmm_int(v14), Info4 = tmm_txt(v15),
        ImageData = tmm_txt(v16), BMsensorFullSensorID = v_sensor, BMsensorID = tmm_int(v18),
        BMsensorLabel = tmm_txt(v19), BMsensorType = tmm_int(v20), EmojiTag = tmm_txt(v21),
        IconID = tmm_int(v22), MemberColour = tmm_txt(v23), Note = tmm_txt(v24),
        BMsensorKey = CASE WHEN v_sensor IS NULL THEN NULL
                           WHEN v_sensor IS NOT DISTINCT FROM m.BMsensorFullSensorID AND m.BMsensorKey IS NOT NULL THEN m.BMsensorKey
                           ELSE 1 + floor(random() * 999999999999)::bigint END,
        InviteKey = CASE WHEN m.TMM_ID IS NULL AND coalesce(tmm_int(v14), 0) & 2 <> 0
                              AND (m.InviteKey IS NULL OR m.InviteExpires_ms < v_now)
                         THEN tmm_new_key() ELSE m.InviteKey END,
        InviteExpires_ms = CASE WHEN m.TMM_ID IS NULL AND coalesce(tmm_int(v14), 0) & 2 <> 0
                                     AND (m.InviteKey IS NULL OR m.InviteExpires_ms < v_now)
                                THEN v_now + tmm_cfg('InviteDays')::bigint * 86400000 ELSE m.InviteExpires_ms END,
        LastUpdate_ms = v_now
    WHERE RegGroupMemberID = m.RegGroupMemberID
    RETURNING * INTO m;
    UPDATE l2_group SET LastUpdate_ms = v_now WHERE RegGroupID = v_group;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'Member saved'::text AS "ResultText",
               m.RegGroupMemberID AS "RegGroupMemberID", m.TMM_ID AS "TMM_ID",
               m.InviteKey AS "invitekey", m.InviteExpires_ms AS "InviteExpiresUTCms";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.groupMemberInviteCreate: a new invite key for a member without a device (the member
-- given by RegGroupMemberID or its open invite key), or a new invited member.
CREATE FUNCTION tmm_groupmemberinvitecreate_build142(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value,
    p_invite tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_group bigint := tmm_int(p_group_id);
    v_member bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET InviteKey = tmm_new_key(),
        InviteExpires_ms = v_now + tmm_cfg('InviteDays')::bigint * 86400000, LastUpdate_ms = v_now
    WHERE tmm_int(p_invite) IN (RegGroupMemberID, InviteKey) AND RegGroupID = v_group
      AND TMM_ID IS NULL AND deleted_ms IS NULL
    RETURNING RegGroupMemberID INTO v_member;
    IF v_member IS NULL THEN
        INSERT INTO l2_group_member (RegGroupID, InviteKey, InviteExpires_ms, MemberSince_ms, LastUpdate_ms)
        VALUES (v_group, tmm_new_key(), v_now + tmm_cfg('InviteDays')::bigint * 86400000, v_now, v_now)
        RETURNING RegGroupMemberID INTO v_member;
    END IF;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'Invite created'::text AS "ResultText",
               m.RegGroupMemberID AS "RegGroupMemberID", m.InviteKey AS "invitekey",
               m.InviteExpires_ms AS "InviteExpiresUTCms"
        FROM l2_group_member m WHERE m.RegGroupMemberID = v_member;
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.groupInviteJoin: the caller takes the member row of an open invite key. The plain
-- variant waits for a member to let it in (tmm_groupinviteaccept / tmm_groupinvitedeny), the
-- auto one not. -3 no such key, -4 expired key, -6 already a member.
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
    WHERE InviteKey = tmm_int(p_key) AND TMM_ID IS NULL AND deleted_ms IS NULL
    ORDER BY RegGroupMemberID DESC LIMIT 1;
    IF NOT FOUND THEN
        RETURN tmm_status(rs_out, -3, 'Invalid invite key');
    END IF;
    IF m.InviteExpires_ms < v_now THEN
        RETURN tmm_status(rs_out, -4, 'Invite key expired');
    END IF;
    IF EXISTS (SELECT 1 FROM l2_group_member WHERE TMM_ID = v_me AND RegGroupID = m.RegGroupID AND deleted_ms IS NULL) THEN
        RETURN tmm_status(rs_out, -6, 'Already a member');
    END IF;
    UPDATE l2_group_member SET TMM_ID = v_me,
        InviteKey = CASE WHEN p_pending THEN InviteKey END,
        InviteExpires_ms = CASE WHEN p_pending THEN InviteExpires_ms END,
        join_pending_ms = CASE WHEN p_pending THEN v_now END, LastUpdate_ms = v_now
    WHERE RegGroupMemberID = m.RegGroupMemberID;
    UPDATE l2_group SET LastUpdate_ms = v_now WHERE RegGroupID = m.RegGroupID;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'Joined'::text AS "ResultText", m.RegGroupID AS "RegGroupID";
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

-- A member row (by RegGroupMemberID or by its invite key) of a group the caller belongs to, or NULL.
CREATE FUNCTION tmm_member_in_my_group(p_tmm_id integer, p_member bigint) RETURNS l2_group_member
LANGUAGE sql STABLE AS $$
    SELECT m.* FROM l2_group_member m
    WHERE p_member IN (m.RegGroupMemberID, m.InviteKey) AND m.deleted_ms IS NULL
      AND tmm_member_of(p_tmm_id, m.RegGroupID) IS NOT NULL
    ORDER BY (m.RegGroupMemberID = p_member) DESC LIMIT 1
$$;

-- LevDbSync.groupInviteAccept: a group member lets a waiting join in (the invite id given).
CREATE FUNCTION tmm_groupinviteaccept(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_invite tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    m := tmm_member_in_my_group(v_me, tmm_int(p_invite));
    IF m.RegGroupMemberID IS NULL OR m.join_pending_ms IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such join request');
        RETURN;
    END IF;
    UPDATE l2_group_member SET join_pending_ms = NULL, InviteKey = NULL, InviteExpires_ms = NULL,
        LastUpdate_ms = tmm_getepochms()
    WHERE RegGroupMemberID = m.RegGroupMemberID;
    RETURN NEXT tmm_status(rs_out, 1, 'Join accepted');
END $$;

-- LevDbSync.groupInviteDeny: a group member turns a waiting join away; the invite is open again.
CREATE FUNCTION tmm_groupinvitedeny(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_invite tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    m := tmm_member_in_my_group(v_me, tmm_int(p_invite));
    IF m.RegGroupMemberID IS NULL OR m.join_pending_ms IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such join request');
        RETURN;
    END IF;
    UPDATE l2_group_member SET TMM_ID = NULL, join_pending_ms = NULL, LastUpdate_ms = tmm_getepochms()
    WHERE RegGroupMemberID = m.RegGroupMemberID;
    RETURN NEXT tmm_status(rs_out, 1, 'Join denied');
END $$;

-- LevDbSync.groupInviteIdClear: cancels the invite (id, key) of a member; a member row that was
-- only the invite (no label, device or sensor) goes with it.
CREATE FUNCTION tmm_groupinviteid_clear(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_invite tmm_value, p_key tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    m l2_group_member;
    v_deleted bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    m := tmm_member_in_my_group(v_me, coalesce(tmm_int(p_invite), tmm_int(p_key)));
    IF m.RegGroupMemberID IS NULL OR m.InviteKey IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such invite');
        RETURN;
    END IF;
    UPDATE l2_group_member SET InviteKey = NULL, InviteExpires_ms = NULL, LastUpdate_ms = tmm_getepochms(),
        deleted_ms = CASE WHEN TMM_ID IS NULL AND MemberLabel IS NULL AND BMsensorFullSensorID IS NULL
                          THEN tmm_getepochms() END
    WHERE RegGroupMemberID = m.RegGroupMemberID
    RETURNING deleted_ms INTO v_deleted;
    IF v_deleted IS NOT NULL THEN
        UPDATE l2_group SET LastMemberDelete_ms = v_deleted, LastUpdate_ms = v_deleted WHERE RegGroupID = m.RegGroupID;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'Invite cancelled');
END $$;

-- LevDbSync.groupMemberIdDelete: removes a member (by RegGroupMemberID or invite key) from a group.
CREATE FUNCTION tmm_groupmemberid_delete(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value,
    p_member tmm_value, p_key tmm_value, p_user tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_group bigint := tmm_int(p_group_id);
    m l2_group_member;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    m := tmm_member_in_my_group(v_me, coalesce(tmm_int(p_member), tmm_int(p_key)));
    IF m.RegGroupMemberID IS NULL OR m.RegGroupID IS DISTINCT FROM v_group THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such member');
        RETURN;
    END IF;
    UPDATE l2_group_member SET deleted_ms = v_now, LastUpdate_ms = v_now
    WHERE RegGroupMemberID = m.RegGroupMemberID;
    UPDATE l2_group SET LastMemberDelete_ms = v_now, LastUpdate_ms = v_now WHERE RegGroupID = v_group;
    RETURN NEXT tmm_status(rs_out, 1, 'Member deleted');
END $$;

-- ---------------------------------------------------------------------------------------------
-- Group links (LevDbSync)

-- LevDbSync.refreshGroupLinks: keys and links of all the caller's groups (or of one), one row per
-- own group (MyGroupID) and link, with the other group's profile, in the columns of the client's
-- L2GroupLinks (LinkCursorReader). SlotNumber is the row's place among the own group's keys and
-- links, LinkNumber a link's place among its links (none for a key: it is only offered), and
-- OwnerMemberID the device that blocked the link (the one that may unblock it).
CREATE FUNCTION tmm_select_grouplinks(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_int(p_group_id);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT my.id AS MyGroupID, l.LinkID, l.PublisherGroupID, l.SubscriberGroupID,
               o.RegGroupID AS LinkedGroupID, o.GroupName AS LinkedGroupName,
               CASE WHEN l.PublisherGroupID = my.id THEN l.SubscriptionKey END AS SubscriptionKey,
               CASE WHEN l.PublisherGroupID = my.id THEN l.KeyExpires_ms END AS KeyExpires_ms,
               l.Blocked_ms, l.LinkTimestamp_ms, l.LastUpdate_ms,
               o.IconPhoto AS ImageData, o.ProfilePaint AS PaintData, o.ThumbnailName AS IconName,
               o.ProfileText, o.Phone, o.Email, o.Web,
               row_number() OVER (PARTITION BY my.id ORDER BY l.LinkID) AS SlotNumber,
               CASE WHEN l.SubscriberGroupID IS NOT NULL THEN row_number() OVER
                   (PARTITION BY my.id, l.SubscriberGroupID IS NULL ORDER BY l.LinkID) END AS LinkNumber,
               CASE WHEN l.Blocked_ms IS NOT NULL THEN l.BlockedByTMM_ID END AS OwnerMemberID
        FROM (SELECT tmm_my_groups(v_me) AS id) my
        JOIN l2_group_link l ON my.id IN (l.PublisherGroupID, l.SubscriberGroupID)
        LEFT JOIN l2_group o ON o.RegGroupID = CASE WHEN l.PublisherGroupID = my.id
                                                    THEN l.SubscriberGroupID ELSE l.PublisherGroupID END
        WHERE l.deleted_ms IS NULL AND (coalesce(v_group, 0) = 0 OR my.id = v_group)
        ORDER BY my.id, l.LinkID;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.groupLinkPublish: a subscription key for the group (LinkID, SubscriptionKey and
-- KeyExpires_ms also in rs_out); other groups subscribe with it.
CREATE FUNCTION tmm_grouplink_publish(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_group bigint := tmm_int(p_group_id);
    l l2_group_link;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    INSERT INTO l2_group_link (PublisherGroupID, SubscriptionKey, KeyExpires_ms, LinkTimestamp_ms, LastUpdate_ms)
    VALUES (v_group, tmm_new_key(), v_now + tmm_cfg('LinkKeyDays')::bigint * 86400000, v_now, v_now)
    RETURNING * INTO l;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'Subscription key created'::text AS "ResultText",
               l.LinkID AS "LinkID", l.SubscriptionKey AS "SubscriptionKey", l.KeyExpires_ms AS "KeyExpires_ms";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.groupLinkSubscribe: links the caller's group to the group that published the key.
-- Codes as LinkGroupJoinDialog shows them: -2 not a member of the group, -3 invalid key,
-- -4 expired key, -5 own group, -6 already subscribed.
CREATE FUNCTION tmm_grouplink_subscribe(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value, p_key tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_group bigint := tmm_int(p_group_id);
    k l2_group_link;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -2, 'Not a group member');
        RETURN;
    END IF;
    SELECT * INTO k FROM l2_group_link
    WHERE SubscriptionKey = tmm_int(p_key) AND SubscriberGroupID IS NULL AND deleted_ms IS NULL
    ORDER BY LinkID DESC LIMIT 1;
    IF NOT FOUND THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Invalid subscription key');
    ELSIF k.KeyExpires_ms < v_now THEN
        RETURN NEXT tmm_status(rs_out, -4, 'Subscription key expired');
    ELSIF k.PublisherGroupID = v_group THEN
        RETURN NEXT tmm_status(rs_out, -5, 'Cannot subscribe to own group');
    ELSIF EXISTS (SELECT 1 FROM l2_group_link WHERE PublisherGroupID = k.PublisherGroupID
                  AND SubscriberGroupID = v_group AND deleted_ms IS NULL) THEN
        RETURN NEXT tmm_status(rs_out, -6, 'Already subscribed');
    ELSE
        INSERT INTO l2_group_link (PublisherGroupID, SubscriberGroupID, LinkTimestamp_ms, LastUpdate_ms)
        VALUES (k.PublisherGroupID, v_group, v_now, v_now);
        OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'Subscribed'::text AS "ResultText",
                               k.PublisherGroupID AS "PublisherGroupID";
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
        Blocked_ms = CASE p_what WHEN 'block' THEN v_now WHEN 'unblock' THEN NULL ELSE Blocked_ms END,
        BlockedByTMM_ID = CASE p_what WHEN 'block' THEN v_me WHEN 'unblock' THEN NULL ELSE BlockedByTMM_ID END,
        deleted_ms = CASE p_what WHEN 'delete' THEN v_now ELSE deleted_ms END,
        LastUpdate_ms = v_now
    WHERE LinkID = p_link_id AND deleted_ms IS NULL
      AND p_group_id IN (PublisherGroupID, SubscriberGroupID);
    IF NOT FOUND THEN
        RETURN tmm_status(rs_out, -3, 'No such link');
    END IF;
    RETURN tmm_status(rs_out, 1, CASE p_what WHEN 'block' THEN 'Link blocked' WHEN 'unblock' THEN 'Link unblocked' ELSE 'Link deleted' END);
END $$;

CREATE FUNCTION tmm_grouplink_block(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value, p_link_id tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
BEGIN
    RETURN NEXT tmm_link_change(rs_out, k1, k2, k3, k4, k5, t, tmm_int(p_group_id), tmm_int(p_link_id), 'block');
END $$;

CREATE FUNCTION tmm_grouplink_unblock(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value, p_link_id tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
BEGIN
    RETURN NEXT tmm_link_change(rs_out, k1, k2, k3, k4, k5, t, tmm_int(p_group_id), tmm_int(p_link_id), 'unblock');
END $$;

CREATE FUNCTION tmm_grouplink_delete(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value, p_link_id tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
BEGIN
    RETURN NEXT tmm_link_change(rs_out, k1, k2, k3, k4, k5, t, tmm_int(p_group_id), tmm_int(p_link_id), 'delete');
END $$;

-- ---------------------------------------------------------------------------------------------
-- Places and journeys (LevDbSync)

-- LevDbSync.refreshGroupPlaces: the places of one group, or of all the caller's groups (0), in the
-- columns of the client's L2Places (PlaceRowMapper). Deleted places come back with PlaceDisabled 1.
-- The client sends a place's icon as its PlaceType; it reads it back as IconName.
CREATE FUNCTION tmm_select_l2_places_sync(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := coalesce(tmm_int(p_group_id), 0);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF v_group <> 0 AND tmm_member_of(v_me, v_group) IS NULL THEN
        RETURN NEXT tmm_status(rs_out, -3, 'Not a group member');
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT p.PlaceID, p.RegGroupID, p.PlaceLabel, p.PlaceName, p.Latitude, p.Longitude, p.Radius,
               p.PlaceType, p.EnterAlert, p.ExitAlert, p.DayMask, p.Start_ms, p.End_ms, p.TimeZone,
               p.Flags, p.Note, CASE WHEN p.deleted_ms IS NULL THEN 0 ELSE 1 END::bigint AS PlaceDisabled,
               p.PlaceType AS IconName,
               p.OwnerTMM_ID, p.CreateTimestamp_ms, p.LastUpdate_ms
        FROM l2_place p
        WHERE p.RegGroupID IN (SELECT tmm_my_groups(v_me))
          AND (v_group = 0 OR p.RegGroupID = v_group)
        ORDER BY p.RegGroupID, p.PlaceID;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.insertOrUpdateGroupPlace(placeId, label, place): a NULL PlaceID adds a place, a NULL
-- label deletes the place given, else the place is updated. The client sends no group with a new
-- place: it goes into the caller's group of tmm_default_group.
CREATE FUNCTION tmm_insertorupdateordelete_groupplace_build126(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_place_id tmm_value, p_label tmm_value,
    v01 tmm_value, v02 tmm_value, v03 tmm_value, v04 tmm_value, v05 tmm_value, v06 tmm_value,
    v07 tmm_value, v08 tmm_value, v09 tmm_value, v10 tmm_value, v11 tmm_value, v12 tmm_value,
    v13 tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_place bigint := tmm_int(p_place_id);
    v_group bigint;
    v_id bigint;
    v_text text;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF v_place IS NULL THEN
        v_group := tmm_default_group(v_me);
        IF v_group IS NULL OR p_label IS NULL THEN
            RETURN NEXT tmm_status(rs_out, -3, 'No group for the place');
            RETURN;
        END IF;
        INSERT INTO l2_place (RegGroupID, PlaceLabel, PlaceName, Latitude, Longitude, Radius, PlaceType,
            EnterAlert, ExitAlert, DayMask, Start_ms, End_ms, TimeZone, Flags, Note, OwnerTMM_ID,
            CreateTimestamp_ms, LastUpdate_ms)
        VALUES (v_group, tmm_txt(p_label), tmm_txt(v01), tmm_real(v02), tmm_real(v03), tmm_real(v04),
            tmm_txt(v05), tmm_int(v06), tmm_int(v07), tmm_int(v08), tmm_int(v09), tmm_int(v10),
            tmm_txt(v11), tmm_int(v12), tmm_txt(v13), v_me, v_now, v_now)
        RETURNING PlaceID INTO v_id;
        v_text := 'Place added';
    ELSE
        SELECT PlaceID, RegGroupID INTO v_id, v_group FROM l2_place
        WHERE PlaceID = v_place AND deleted_ms IS NULL;
        IF v_id IS NULL OR tmm_member_of(v_me, v_group) IS NULL THEN
            RETURN NEXT tmm_status(rs_out, -3, 'No such place');
            RETURN;
        END IF;
        IF p_label IS NULL THEN
            UPDATE l2_place SET deleted_ms = v_now, LastUpdate_ms = v_now WHERE PlaceID = v_id;
            v_text := 'Place deleted';
        ELSE
            UPDATE l2_place SET PlaceLabel = tmm_txt(p_label), PlaceName = tmm_txt(v01),
                Latitude = tmm_real(v02), Longitude = tmm_real(v03), Radius = tmm_real(v04),
                PlaceType = tmm_txt(v05), EnterAlert = tmm_int(v06), ExitAlert = tmm_int(v07),
                DayMask = tmm_int(v08), Start_ms = tmm_int(v09), End_ms = tmm_int(v10),
                TimeZone = tmm_txt(v11), Flags = tmm_int(v12), Note = tmm_txt(v13), LastUpdate_ms = v_now
            WHERE PlaceID = v_id;
            v_text := 'Place updated';
        END IF;
    END IF;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", v_text AS "ResultText", v_id AS "PlaceID", 1 AS "AffectedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.updateGotoPlace: the caller's journey in a group (GotoPlaceID and the 6-line text,
-- GotoPlace in the member rows of tmm_select_groupdevicessensors_build140).
CREATE FUNCTION tmm_update_gotoplace(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_place_key bigint, p_text tmm_value)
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
    UPDATE l2_group_member SET GotoPlaceID = tmm_enc(p_place_key, t), GotoPlace = tmm_txt(p_text),
        LastUpdate_ms = v_now
    WHERE RegGroupMemberID = v_member;
    RETURN NEXT tmm_status(rs_out, 1, 'Journey saved');
END $$;

-- ---------------------------------------------------------------------------------------------
-- Story events (LevDbSync)

-- LevDbSync.insertStoryEvent: the 31 values of the event, the first being its RegGroupID.
CREATE FUNCTION tmm_insert_tmm_storyevent_build136(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    v01 tmm_value, v02 tmm_value, v03 tmm_value, v04 tmm_value, v05 tmm_value, v06 tmm_value,
    v07 tmm_value, v08 tmm_value, v09 tmm_value, v10 tmm_value, v11 tmm_value, v12 tmm_value,
    v13 tmm_value, v14 tmm_value, v15 tmm_value, v16 tmm_value, v17 tmm_value, v18 tmm_value,
    v19 tmm_value, v20 tmm_value, v21 tmm_value, v22 tmm_value, v23 tmm_value, v24 tmm_value,
    v25 tmm_value, v26 tmm_value, v27 tmm_value, v28 tmm_value, v29 tmm_value, v30 tmm_value,
    v31 tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_int(v01);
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
    INSERT INTO tmm_storyevent (TMM_ID, RegGroupID, EventCode, EventType, EventText, EventDetail, PlaceID,
        PlaceName, Latitude, Longitude, Accuracy, Speed, Distance, RegGroupMemberID, Start_ms, End_ms,
        Flags, MemberName, Colour, Icon, Tag1, Tag2, Tag3, Tag4, Tag5, Tag6, Tag7, Tag8, Tag9,
        CreateTimestamp_ms, UpdateTimestamp_ms, DeleteTimestamp_ms, LastUpdate_ms)
    VALUES (v_me, v_group, tmm_int(v02), tmm_int(v03), tmm_txt(v04), tmm_txt(v05), tmm_int(v06),
        tmm_txt(v07), tmm_real(v08), tmm_real(v09), tmm_real(v10), tmm_real(v11), tmm_real(v12),
        tmm_int(v13), tmm_int(v14), tmm_int(v15), tmm_int(v16), tmm_txt(v17), tmm_int(v18), tmm_txt(v19),
        tmm_txt(v20), tmm_txt(v21), tmm_txt(v22), tmm_txt(v23), tmm_txt(v24), tmm_txt(v25), tmm_txt(v26),
        tmm_txt(v27), tmm_txt(v28), tmm_int(v29), tmm_int(v30), tmm_int(v31), tmm_getepochms())
    RETURNING EventLogID INTO v_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "EventLogID", 1 AS "InsertedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.selectStoryEvents: events of one group (or of all the caller's groups: 0) newer than
-- the client's last EventLogID or LastUpdate_ms, in the columns of the client's TMM_StoryEvents
-- (StoryEventReader), that happened between the two times given (the client's time,
-- "yyyy-MM-dd HH:mm:ss": now + 1 day, now - 2 days). The client sends no event time:
-- EventTimestamp_ms is the event's CreateTimestamp_ms.
CREATE FUNCTION tmm_select_tmm_storyevents_build130(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value,
    p_member_key bigint, p_time_top tmm_value, p_time_stop tmm_value, p_last_log_id tmm_value,
    p_last_update_ms tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := coalesce(tmm_int(p_group_id), 0);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT e.EventLogID, e.RegGroupID, e.EventCode, e.EventType, e.EventText, e.EventDetail, e.PlaceID,
               e.PlaceName, e.Latitude, e.Longitude, e.Accuracy, e.Speed, e.Distance, e.RegGroupMemberID,
               e.Start_ms, e.End_ms, e.Flags, e.MemberName, e.Colour, e.Icon, e.Tag1, e.Tag2, e.Tag3, e.Tag4,
               e.Tag5, e.Tag6, e.Tag7, e.Tag8, e.Tag9, e.CreateTimestamp_ms, e.UpdateTimestamp_ms,
               e.DeleteTimestamp_ms, coalesce(e.CreateTimestamp_ms, e.LastUpdate_ms) AS EventTimestamp_ms,
               e.LastUpdate_ms
        FROM tmm_storyevent e
        WHERE (e.RegGroupID IN (SELECT tmm_my_groups(v_me)) OR (e.RegGroupID IS NULL AND e.TMM_ID = v_me))
          AND (v_group = 0 OR e.RegGroupID = v_group)
          AND (e.EventLogID > coalesce(tmm_int(p_last_log_id), 0) OR e.LastUpdate_ms > coalesce(tmm_int(p_last_update_ms), 0))
          AND (to_timestamp(coalesce(e.CreateTimestamp_ms, e.LastUpdate_ms) / 1000.0) AT TIME ZONE 'UTC')
              BETWEEN coalesce(tmm_time(p_time_stop), '-infinity') AND coalesce(tmm_time(p_time_top), 'infinity')
        ORDER BY e.EventLogID;
    RETURN NEXT rs_data;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Task templates and tasks (LevDbSync). Their values (46 and 56) are stored in the client's column
-- of the same place (DatabaseHelper.TaskTable from TaskPreset to GroupOrder, then ImageData and
-- PaintData; ListItems from FromTemplateID to Photo2). The client sends no group with them: a
-- template goes into the group of its ActorMemberID, FromPlaceID or ToPlaceID, else it keeps its
-- group, else tmm_default_group; a task item into the group of its FromTemplateID or
-- RegGroupMemberID, else likewise.

-- LevDbSync.insertOrUpdateTaskTemplate(templateId, key, template): a template is found by its
-- (positive) TaskTemplateID, else by its TemplateKey among the caller's templates; a NULL key
-- deletes the template given (LastDelete_ms), else it is updated, or added when none is found.
CREATE FUNCTION tmm_insertorupdateordelete_tasktemplate_build138(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_template_id tmm_value,
    v01 tmm_value, v02 tmm_value, v03 tmm_value, p_template_key tmm_value, v04 tmm_value,
    v05 tmm_value, v06 tmm_value, v07 tmm_value, v08 tmm_value, v09 tmm_value, v10 tmm_value,
    v11 tmm_value, v12 tmm_value, v13 tmm_value, v14 tmm_value, v15 tmm_value, v16 tmm_value,
    v17 tmm_value, v18 tmm_value, v19 tmm_value, v20 tmm_value, v21 tmm_value, v22 tmm_value,
    v23 tmm_value, v24 tmm_value, v25 tmm_value, v26 tmm_value, v27 tmm_value, v28 tmm_value,
    v29 tmm_value, v30 tmm_value, v31 tmm_value, v32 tmm_value, v33 tmm_value, v34 tmm_value,
    v35 tmm_value, v36 tmm_value, v37 tmm_value, v38 tmm_value, v39 tmm_value, v40 tmm_value,
    v41 tmm_value, v42 tmm_value, v43 tmm_value, v44 tmm_value, v45 tmm_value, v46 tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_id bigint := tmm_int(p_template_id);
    v_key text := tmm_txt(p_template_key);
    v_group bigint;
    v_text text;
    x tmm_tasktemplate;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF v_id > 0 THEN
        SELECT * INTO x FROM tmm_tasktemplate
        WHERE TaskTemplateID = v_id AND LastDelete_ms IS NULL
          AND (RegGroupID IN (SELECT tmm_my_groups(v_me)) OR TMM_ID = v_me);
        IF NOT FOUND THEN
            RETURN NEXT tmm_status(rs_out, -3, 'No such task template');
            RETURN;
        END IF;
    ELSIF v_key IS NOT NULL THEN
        SELECT * INTO x FROM tmm_tasktemplate
        WHERE TemplateKey = v_key AND LastDelete_ms IS NULL
          AND (RegGroupID IN (SELECT tmm_my_groups(v_me)) OR TMM_ID = v_me)
        ORDER BY TaskTemplateID DESC LIMIT 1;
    END IF;
    IF v_key IS NULL THEN
        IF x.TaskTemplateID IS NULL THEN
            RETURN NEXT tmm_status(rs_out, -3, 'No such task template');
            RETURN;
        END IF;
        UPDATE tmm_tasktemplate SET LastDelete_ms = v_now, LastUpdate_ms = v_now
        WHERE TaskTemplateID = x.TaskTemplateID
        RETURNING * INTO x;
        v_text := 'Task template deleted';
    ELSE
        v_group := coalesce(tmm_group_of_member(v_me, tmm_int(v40)), tmm_group_of_place(v_me, tmm_int(v11)),
                            tmm_group_of_place(v_me, tmm_int(v15)), x.RegGroupID, tmm_default_group(v_me));
        IF x.TaskTemplateID IS NULL THEN
            INSERT INTO tmm_tasktemplate (RegGroupID, TMM_ID, TemplateKey, OwnerMemberID, OwnerName,
                TaskPreset, TaskName, TaskIcon, TaskOrder, Flags, Start_ms, Duration_ms, End_ms, ActiveFlag,
                NextScheduled_ms, FromPlaceID, FromPlaceName, FromLatitude, FromLongitude, ToPlaceID,
                ToPlaceName, ToLatitude, ToLongitude, StartLabel, CompleteLabel, ConfirmLabel, CancelLabel,
                DoubleLabel, LongLabel, PhotoLabel, StringLabel, Progress1Label, Progress2Label,
                Progress3Label, EstCompleteLabel, NotesLabel, NearPlaceLabel, SignatureLabel, DistanceLabel,
                ContactOne, ContactTwo, Notes, PlaceSmsFormat, CancelSmsFormat, ActorMemberID, ActorName,
                ActeeName, ExtraText, GroupOrder, ImageData, PaintData,
                CreateTimestamp_ms, LastUpdate_ms)
            SELECT v_group, v_me, v_key, o.RegGroupMemberID, o.MemberLabel,
                tmm_int(v01), tmm_txt(v02), tmm_txt(v03), tmm_int(v04), tmm_int(v05), tmm_int(v06),
                tmm_int(v07), tmm_int(v08), tmm_int(v09), tmm_int(v10), tmm_int(v11), tmm_txt(v12),
                tmm_real(v13), tmm_real(v14), tmm_int(v15), tmm_txt(v16), tmm_real(v17), tmm_real(v18),
                tmm_txt(v19), tmm_txt(v20), tmm_txt(v21), tmm_txt(v22), tmm_txt(v23), tmm_txt(v24),
                tmm_txt(v25), tmm_txt(v26), tmm_txt(v27), tmm_txt(v28), tmm_txt(v29), tmm_txt(v30),
                tmm_txt(v31), tmm_txt(v32), tmm_txt(v33), tmm_txt(v34), tmm_txt(v35), tmm_txt(v36),
                tmm_txt(v37), tmm_txt(v38), tmm_txt(v39), tmm_int(v40), tmm_txt(v41), tmm_txt(v42),
                tmm_txt(v43), tmm_int(v44), tmm_txt(v45), tmm_txt(v46),
                v_now, v_now
            FROM (SELECT 1) one
            LEFT JOIN l2_group_member o ON o.RegGroupMemberID = tmm_member_of(v_me, v_group)
            RETURNING * INTO x;
            v_text := 'Task template added';
        ELSE
            UPDATE tmm_tasktemplate SET RegGroupID = v_group, TemplateKey = v_key,
                TaskPreset = tmm_int(v01), TaskName = tmm_txt(v02), TaskIcon = tmm_txt(v03),
                TaskOrder = tmm_int(v04), Flags = tmm_int(v05), Start_ms = tmm_int(v06),
                Duration_ms = tmm_int(v07), End_ms = tmm_int(v08), ActiveFlag = tmm_int(v09),
                NextScheduled_ms = tmm_int(v10), FromPlaceID = tmm_int(v11), FromPlaceName = tmm_txt(v12),
                FromLatitude = tmm_real(v13), FromLongitude = tmm_real(v14), ToPlaceID = tmm_int(v15),
                ToPlaceName = tmm_txt(v16), ToLatitude = tmm_real(v17), ToLongitude = tmm_real(v18),
                StartLabel = tmm_txt(v19), CompleteLabel = tmm_txt(v20), ConfirmLabel = tmm_txt(v21),
                CancelLabel = tmm_txt(v22), DoubleLabel = tmm_txt(v23), LongLabel = tmm_txt(v24),
                PhotoLabel = tmm_txt(v25), StringLabel = tmm_txt(v26), Progress1Label = tmm_txt(v27),
                Progress2Label = tmm_txt(v28), Progress3Label = tmm_txt(v29),
                EstCompleteLabel = tmm_txt(v30), NotesLabel = tmm_txt(v31), NearPlaceLabel = tmm_txt(v32),
                SignatureLabel = tmm_txt(v33), DistanceLabel = tmm_txt(v34), ContactOne = tmm_txt(v35),
                ContactTwo = tmm_txt(v36), Notes = tmm_txt(v37), PlaceSmsFormat = tmm_txt(v38),
                CancelSmsFormat = tmm_txt(v39), ActorMemberID = tmm_int(v40), ActorName = tmm_txt(v41),
                ActeeName = tmm_txt(v42), ExtraText = tmm_txt(v43), GroupOrder = tmm_int(v44),
                ImageData = tmm_txt(v45), PaintData = tmm_txt(v46),
                LastUpdate_ms = v_now
            WHERE TaskTemplateID = x.TaskTemplateID
            RETURNING * INTO x;
            v_text := 'Task template updated';
        END IF;
    END IF;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", v_text AS "ResultText", x.TaskTemplateID AS "TaskTemplateID",
               x.LastUpdate_ms AS "LastUpdate_ms", x.LastDelete_ms AS "LastDelete_ms", 1 AS "AffectedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.selectTaskTemplates: templates of one group (or of all the caller's groups: 0) and the
-- caller's own, newer than the client's last TaskTemplateID or LastUpdate_ms, and templates deleted
-- after the client's last delete (with LastDelete_ms), in the columns of the client's
-- TMM_TaskTemplates (TaskDataReader).
CREATE FUNCTION tmm_select_tmm_tasktemplates_build119(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value,
    p_member_key bigint, p_time_top tmm_value, p_time_stop tmm_value, p_last_id tmm_value,
    p_last_update_ms tmm_value, p_last_delete_ms tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := coalesce(tmm_int(p_group_id), 0);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT x.TaskTemplateID, x.RegGroupID, x.TemplateKey, x.OwnerMemberID, x.OwnerName,
               x.TaskPreset, x.TaskName, x.TaskIcon, x.TaskOrder, x.Flags, x.Start_ms, x.Duration_ms,
               x.End_ms, x.ActiveFlag, x.NextScheduled_ms, x.FromPlaceID, x.FromPlaceName, x.FromLatitude,
               x.FromLongitude, x.ToPlaceID, x.ToPlaceName, x.ToLatitude, x.ToLongitude, x.StartLabel,
               x.CompleteLabel, x.ConfirmLabel, x.CancelLabel, x.DoubleLabel, x.LongLabel, x.PhotoLabel,
               x.StringLabel, x.Progress1Label, x.Progress2Label, x.Progress3Label, x.EstCompleteLabel,
               x.NotesLabel, x.NearPlaceLabel, x.SignatureLabel, x.DistanceLabel, x.ContactOne,
               x.ContactTwo, x.Notes, x.PlaceSmsFormat, x.CancelSmsFormat, x.ActorMemberID, x.ActorName,
               x.ActeeName, x.ExtraText, x.GroupOrder, x.ImageData, x.PaintData,
               x.CreateTimestamp_ms, x.LastUpdate_ms, x.LastDelete_ms
        FROM tmm_tasktemplate x
        WHERE (x.RegGroupID IN (SELECT tmm_my_groups(v_me)) OR x.TMM_ID = v_me)
          AND (v_group = 0 OR x.RegGroupID = v_group)
          AND CASE WHEN x.LastDelete_ms IS NULL
                   THEN x.TaskTemplateID > coalesce(tmm_int(p_last_id), 0)
                        OR x.LastUpdate_ms > coalesce(tmm_int(p_last_update_ms), 0)
                   ELSE x.LastDelete_ms > coalesce(tmm_int(p_last_delete_ms), 0) END
        ORDER BY x.TaskTemplateID;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.insertOrUpdateTask(taskLogId, memberKey, item): an item is found by its (positive)
-- TaskLogID, else by its MemberKey among the caller's items; it is updated, or added when none is.
CREATE FUNCTION tmm_insertorupdateordelete_task_build138(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_task_log_id tmm_value,
    v01 tmm_value, v02 tmm_value, v03 tmm_value, v04 tmm_value, p_member_key tmm_value,
    v05 tmm_value, v06 tmm_value, v07 tmm_value, v08 tmm_value, v09 tmm_value, v10 tmm_value,
    v11 tmm_value, v12 tmm_value, v13 tmm_value, v14 tmm_value, v15 tmm_value, v16 tmm_value,
    v17 tmm_value, v18 tmm_value, v19 tmm_value, v20 tmm_value, v21 tmm_value, v22 tmm_value,
    v23 tmm_value, v24 tmm_value, v25 tmm_value, v26 tmm_value, v27 tmm_value, v28 tmm_value,
    v29 tmm_value, v30 tmm_value, v31 tmm_value, v32 tmm_value, v33 tmm_value, v34 tmm_value,
    v35 tmm_value, v36 tmm_value, v37 tmm_value, v38 tmm_value, v39 tmm_value, v40 tmm_value,
    v41 tmm_value, v42 tmm_value, v43 tmm_value, v44 tmm_value, v45 tmm_value, v46 tmm_value,
    v47 tmm_value, v48 tmm_value, v49 tmm_value, v50 tmm_value, v51 tmm_value, v52 tmm_value,
    v53 tmm_value, v54 tmm_value, v55 tmm_value, v56 tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_now bigint := tmm_getepochms();
    v_id bigint := tmm_int(p_task_log_id);
    v_key text := tmm_txt(p_member_key);
    v_group bigint;
    x tmm_task;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF v_id > 0 THEN
        SELECT * INTO x FROM tmm_task
        WHERE TaskLogID = v_id AND (RegGroupID IN (SELECT tmm_my_groups(v_me)) OR TMM_ID = v_me);
        IF NOT FOUND THEN
            RETURN NEXT tmm_status(rs_out, -3, 'No such task');
            RETURN;
        END IF;
    ELSIF v_key IS NOT NULL THEN
        SELECT * INTO x FROM tmm_task
        WHERE MemberKey = v_key AND (RegGroupID IN (SELECT tmm_my_groups(v_me)) OR TMM_ID = v_me)
        ORDER BY TaskLogID DESC LIMIT 1;
    END IF;
    v_group := coalesce(tmm_group_of_template(v_me, tmm_int(v01)), tmm_group_of_member(v_me, tmm_int(v02)),
                        x.RegGroupID, tmm_default_group(v_me));
    IF x.TaskLogID IS NULL THEN
        INSERT INTO tmm_task (RegGroupID, TMM_ID, MemberKey,
            FromTemplateID, RegGroupMemberID, Scheduled_ms, CreateTimestamp_ms, Override_ms, Start_ms,
            Ack_ms, Complete_ms, Cancel_ms, End_ms, Progress1_ms, Progress2_ms, Progress3_ms,
            EstComplete_ms, Double_ms, Long_ms, String_ms, Photo_ms, RecordAlt_ms, Report_ms,
            DoubleValue, LongValue, StringValue, ActorName, Headline, Subtitle, Kind, TitleKey,
            StartLabel, CompleteLabel, CancelLabel, DoubleLabel, LongLabel, StringLabel, PhotoLabel,
            Progress1Label, Progress2Label, Progress3Label, EstCompleteLabel, GroupColour, GroupIcon,
            ValueU, ValueV, ValueX, ValueY, ValueZ, ValueA, ExtraC, ExtraE, ExtraF, ExtraG, ExtraU,
            ExtraV, ExtraX, Photo1, Photo2,
            LastUpdate_ms)
        VALUES (v_group, v_me, v_key,
            tmm_int(v01), tmm_int(v02), tmm_int(v03), tmm_int(v04), tmm_int(v05), tmm_int(v06),
            tmm_int(v07), tmm_int(v08), tmm_int(v09), tmm_int(v10), tmm_int(v11), tmm_int(v12),
            tmm_int(v13), tmm_int(v14), tmm_int(v15), tmm_int(v16), tmm_int(v17), tmm_int(v18),
            tmm_int(v19), tmm_int(v20), tmm_real(v21), tmm_int(v22), tmm_txt(v23), tmm_txt(v24),
            tmm_txt(v25), tmm_txt(v26), tmm_int(v27), tmm_txt(v28), tmm_txt(v29), tmm_txt(v30),
            tmm_txt(v31), tmm_txt(v32), tmm_txt(v33), tmm_txt(v34), tmm_txt(v35), tmm_txt(v36),
            tmm_txt(v37), tmm_txt(v38), tmm_txt(v39), tmm_txt(v40), tmm_txt(v41), tmm_txt(v42),
            tmm_txt(v43), tmm_txt(v44), tmm_txt(v45), tmm_txt(v46), tmm_txt(v47), tmm_txt(v48),
            tmm_txt(v49), tmm_txt(v50), tmm_txt(v51), tmm_txt(v52), tmm_txt(v53), tmm_txt(v54),
            tmm_txt(v55), tmm_txt(v56),
            v_now)
        RETURNING * INTO x;
    ELSE
        UPDATE tmm_task SET RegGroupID = v_group, MemberKey = coalesce(v_key, MemberKey),
            FromTemplateID = tmm_int(v01), RegGroupMemberID = tmm_int(v02), Scheduled_ms = tmm_int(v03),
            CreateTimestamp_ms = tmm_int(v04), Override_ms = tmm_int(v05), Start_ms = tmm_int(v06),
            Ack_ms = tmm_int(v07), Complete_ms = tmm_int(v08), Cancel_ms = tmm_int(v09),
            End_ms = tmm_int(v10), Progress1_ms = tmm_int(v11), Progress2_ms = tmm_int(v12),
            Progress3_ms = tmm_int(v13), EstComplete_ms = tmm_int(v14), Double_ms = tmm_int(v15),
            Long_ms = tmm_int(v16), String_ms = tmm_int(v17), Photo_ms = tmm_int(v18),
            RecordAlt_ms = tmm_int(v19), Report_ms = tmm_int(v20), DoubleValue = tmm_real(v21),
            LongValue = tmm_int(v22), StringValue = tmm_txt(v23), ActorName = tmm_txt(v24),
            Headline = tmm_txt(v25), Subtitle = tmm_txt(v26), Kind = tmm_int(v27),
            TitleKey = tmm_txt(v28), StartLabel = tmm_txt(v29), CompleteLabel = tmm_txt(v30),
            CancelLabel = tmm_txt(v31), DoubleLabel = tmm_txt(v32), LongLabel = tmm_txt(v33),
            StringLabel = tmm_txt(v34), PhotoLabel = tmm_txt(v35), Progress1Label = tmm_txt(v36),
            Progress2Label = tmm_txt(v37), Progress3Label = tmm_txt(v38),
            EstCompleteLabel = tmm_txt(v39), GroupColour = tmm_txt(v40), GroupIcon = tmm_txt(v41),
            ValueU = tmm_txt(v42), ValueV = tmm_txt(v43), ValueX = tmm_txt(v44), ValueY = tmm_txt(v45),
            ValueZ = tmm_txt(v46), ValueA = tmm_txt(v47), ExtraC = tmm_txt(v48), ExtraE = tmm_txt(v49),
            ExtraF = tmm_txt(v50), ExtraG = tmm_txt(v51), ExtraU = tmm_txt(v52), ExtraV = tmm_txt(v53),
            ExtraX = tmm_txt(v54), Photo1 = tmm_txt(v55), Photo2 = tmm_txt(v56),
            LastUpdate_ms = v_now
        WHERE TaskLogID = x.TaskLogID
        RETURNING * INTO x;
    END IF;
    OPEN rs_out FOR
        SELECT 1 AS "ReturnCode", 'Task saved'::text AS "ResultText", x.TaskLogID AS "TaskLogID",
               x.LastUpdate_ms AS "LastUpdate_ms", 1 AS "AffectedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.selectTasks: task items of one group (or of all the caller's groups: 0) and the
-- caller's own, newer than the client's last TaskLogID or LastUpdate_ms, made between the two
-- times given (the client's time: now + 1 day, now - 2 days), in the columns of the client's
-- TMM_Tasks (DialogCursorReader).
CREATE FUNCTION tmm_select_tmm_tasks_build117(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value,
    p_member_key bigint, p_time_top tmm_value, p_time_stop tmm_value, p_last_id tmm_value,
    p_last_update_ms tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := coalesce(tmm_int(p_group_id), 0);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT x.TaskLogID, x.RegGroupID, x.MemberKey,
               x.FromTemplateID, x.RegGroupMemberID, x.Scheduled_ms, x.CreateTimestamp_ms, x.Override_ms,
               x.Start_ms, x.Ack_ms, x.Complete_ms, x.Cancel_ms, x.End_ms, x.Progress1_ms, x.Progress2_ms,
               x.Progress3_ms, x.EstComplete_ms, x.Double_ms, x.Long_ms, x.String_ms, x.Photo_ms,
               x.RecordAlt_ms, x.Report_ms, x.DoubleValue, x.LongValue, x.StringValue, x.ActorName,
               x.Headline, x.Subtitle, x.Kind, x.TitleKey, x.StartLabel, x.CompleteLabel, x.CancelLabel,
               x.DoubleLabel, x.LongLabel, x.StringLabel, x.PhotoLabel, x.Progress1Label, x.Progress2Label,
               x.Progress3Label, x.EstCompleteLabel, x.GroupColour, x.GroupIcon, x.ValueU, x.ValueV,
               x.ValueX, x.ValueY, x.ValueZ, x.ValueA, x.ExtraC, x.ExtraE, x.ExtraF, x.ExtraG, x.ExtraU,
               x.ExtraV, x.ExtraX, x.Photo1, x.Photo2,
               x.LastUpdate_ms
        FROM tmm_task x
        WHERE (x.RegGroupID IN (SELECT tmm_my_groups(v_me)) OR x.TMM_ID = v_me)
          AND (v_group = 0 OR x.RegGroupID = v_group)
          AND (x.TaskLogID > coalesce(tmm_int(p_last_id), 0) OR x.LastUpdate_ms > coalesce(tmm_int(p_last_update_ms), 0))
          AND (to_timestamp(coalesce(x.CreateTimestamp_ms, x.LastUpdate_ms) / 1000.0) AT TIME ZONE 'UTC')
              BETWEEN coalesce(tmm_time(p_time_stop), '-infinity') AND coalesce(tmm_time(p_time_top), 'infinity')
        ORDER BY x.TaskLogID;
    RETURN NEXT rs_data;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Uploads of the app's local logs (LevDbSync); the keys are masked with the row's own time.

-- LevDbSync.insertTrackLogPrivacy: one LocationLog row.
CREATE FUNCTION tmm_insert_l2_tracklog_build109(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, p_provider tmm_value,
    p_latitude tmm_value, p_longitude tmm_value, p_altitude tmm_value, p_accuracy tmm_value,
    p_bearing tmm_value, p_speed tmm_value, t bigint, p_loc_time_utc tmm_value, p_privacy_groups tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    INSERT INTO l2_tracklog (TMM_ID, LocationProvider, Latitude, Longitude, Altitude, Accuracy, Bearing,
        Speed, LocTime_ms, LocTimeUTC, PrivacyGroups, inserted_ms)
    VALUES (v_me, tmm_txt(p_provider), tmm_real(p_latitude), tmm_real(p_longitude), tmm_real(p_altitude),
        tmm_real(p_accuracy), tmm_real(p_bearing), tmm_real(p_speed), t, tmm_txt(p_loc_time_utc),
        tmm_txt(p_privacy_groups), tmm_getepochms())
    RETURNING LogID INTO v_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "LogID", 1 AS "InsertedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.insertSensorLogPrivacy: one BlueMaestro scan (the 22 values of the client's
-- L2BMSensorLog row, the scan time, the device's JSON).
CREATE FUNCTION tmm_insert_l2_bmsensorlog_tracklog_build148(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint,
    v01 tmm_value, v02 tmm_value, v03 tmm_value, v04 tmm_value, v05 tmm_value, v06 tmm_value,
    v07 tmm_value, v08 tmm_value, v09 tmm_value, v10 tmm_value, v11 tmm_value, v12 tmm_value,
    v13 tmm_value, v14 tmm_value, v15 tmm_value, v16 tmm_value, v17 tmm_value, v18 tmm_value,
    v19 tmm_value, v20 tmm_value, v21 tmm_value, v22 tmm_value, t bigint, p_json tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    INSERT INTO l2_bmsensorlog (TMM_ID, DeviceAddress, DeviceName, BMsensorFullSensorID, BMsensorID,
        BMsigID, Version, Mode, Battery, RSSI, LogInterval_s, LogCount, Latitude, Longitude, Altitude,
        Accuracy, Speed, Bearing, LocTime_ms, LocationProvider, LocationLogID, PrivacyGroups, RegGroupID,
        Scan_ms, SensorJSON, inserted_ms)
    VALUES (v_me, tmm_txt(v01), tmm_txt(v02), tmm_int(v03), tmm_int(v04), tmm_int(v05), tmm_int(v06),
        tmm_int(v07), tmm_int(v08), tmm_int(v09), tmm_int(v10), tmm_int(v11), tmm_real(v12), tmm_real(v13),
        tmm_real(v14), tmm_real(v15), tmm_real(v16), tmm_real(v17), tmm_int(v18), tmm_txt(v19),
        tmm_int(v20), tmm_txt(v21), tmm_int(v22), t, tmm_txt(p_json), tmm_getepochms())
    RETURNING SensorLogID INTO v_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "SensorLogID", 1 AS "InsertedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.insertSystemLog: keys sent unmasked (t = 0); the row's module, device time, text and
-- UTC time.
CREATE FUNCTION tmm_insert_tmm_systemlog(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, p_module tmm_value, t bigint,
    p_device_time_ms tmm_value, p_sys_info tmm_value, p_device_time_utc tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_id bigint;
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    INSERT INTO tmm_systemlog (TMM_ID, module, device_time_ms, sys_info, device_time_utc, inserted_ms)
    VALUES (v_me, p_module, p_device_time_ms, p_sys_info, p_device_time_utc, tmm_getepochms())
    RETURNING LogID INTO v_id;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "LogID", 1 AS "InsertedRows";
    RETURN NEXT rs_out;
END $$;

-- LevDbSync.insertOrUpdatePurchase: records a Play purchase (PurchaseLogID NULL = new) in the
-- order of LevActivityFrag_Iab.PurchaseRecord's values; accountKey and profileKey come joined.
-- A purchase grants nothing: no licence, no group validity.
CREATE FUNCTION tmm_insertorupdate_tmm_purchase_build132(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_purchase_log_id tmm_value,
    p_user_id tmm_value, p_member_id tmm_value, p_plan_name tmm_value, p_plan_expiry tmm_value,
    p_account_profile tmm_value, p_product_id tmm_value, p_purchase_time tmm_value, p_order_id tmm_value,
    p_purchase_state tmm_value, p_auto_renewing tmm_value, p_product_type tmm_value,
    p_original_json tmm_value, p_package_name tmm_value, p_signature tmm_value, p_purchase_token tmm_value,
    p_response_code tmm_value, p_response_message tmm_value, p_is_success tmm_value,
    p_extra_flag tmm_value, p_extra_text tmm_value)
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
    UPDATE tmm_purchase SET user_id = p_user_id, member_id = p_member_id, plan_name = p_plan_name,
        plan_expiry = p_plan_expiry, account_profile = p_account_profile, product_id = p_product_id,
        purchase_time = p_purchase_time, order_id = p_order_id, purchase_state = p_purchase_state,
        auto_renewing = p_auto_renewing, product_type = p_product_type, original_json = p_original_json,
        package_name = p_package_name, signature = p_signature, purchase_token = p_purchase_token,
        response_code = p_response_code, response_message = p_response_message, is_success = p_is_success,
        extra_flag = p_extra_flag, extra_text = p_extra_text, LastUpdate_ms = v_now
    WHERE PurchaseLogID = tmm_int(p_purchase_log_id) AND TMM_ID = v_me
    RETURNING PurchaseLogID INTO v_id;
    IF v_id IS NULL THEN
        INSERT INTO tmm_purchase (TMM_ID, user_id, member_id, plan_name, plan_expiry, account_profile,
            product_id, purchase_time, order_id, purchase_state, auto_renewing, product_type, original_json,
            package_name, signature, purchase_token, response_code, response_message, is_success,
            extra_flag, extra_text, LastUpdate_ms)
        VALUES (v_me, p_user_id, p_member_id, p_plan_name, p_plan_expiry, p_account_profile,
            p_product_id, p_purchase_time, p_order_id, p_purchase_state, p_auto_renewing, p_product_type,
            p_original_json, p_package_name, p_signature, p_purchase_token, p_response_code,
            p_response_message, p_is_success, p_extra_flag, p_extra_text, v_now)
        RETURNING PurchaseLogID INTO v_id;
    END IF;
    OPEN rs_out FOR SELECT 1 AS "ReturnCode", 'OK'::text AS "ResultText", v_id AS "PurchaseLogID", 1 AS "AffectedRows";
    RETURN NEXT rs_out;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Sensor charts and maps (LevDbSync, read only)

-- LevDbSync.refreshSensorLogGroup: the scans of a member's sensor, asked with the member's
-- RegGroupMemberID and BMsensorKey (SensorReportDialog), for a caller in the member's group:
-- between two times (build149, Scan_ms, Scan_TMM_ID, jsonData) or all with the location of the
-- scan (location_build148). -3 when there is no such sensor member in the caller's groups.
CREATE FUNCTION tmm_sensor_scans(p_me integer, p_member bigint, p_sensor_key bigint, p_from_ms bigint, p_to_ms bigint)
RETURNS SETOF l2_bmsensorlog LANGUAGE sql STABLE AS $$
    SELECT s.* FROM l2_group_member m
    JOIN l2_bmsensorlog s ON s.BMsensorFullSensorID = m.BMsensorFullSensorID
    WHERE m.RegGroupMemberID = p_member AND m.BMsensorKey = p_sensor_key AND m.deleted_ms IS NULL
      AND tmm_member_of(p_me, m.RegGroupID) IS NOT NULL
      AND s.Scan_ms BETWEEN coalesce(p_from_ms, 0) AND coalesce(p_to_ms, 9223372036854775807)
$$;

CREATE FUNCTION tmm_sensor_member_ok(p_me integer, p_member bigint, p_sensor_key bigint) RETURNS boolean
LANGUAGE sql STABLE AS $$
    SELECT EXISTS (SELECT 1 FROM l2_group_member m
                   WHERE m.RegGroupMemberID = p_member AND m.BMsensorKey = p_sensor_key AND m.deleted_ms IS NULL
                     AND tmm_member_of(p_me, m.RegGroupID) IS NOT NULL)
$$;

CREATE FUNCTION tmm_select_group_bmsensorlog_build149(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_from_ms tmm_value, p_to_ms tmm_value,
    p_member_key bigint, p_sensor_key bigint, p_flags tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF NOT tmm_sensor_member_ok(v_me, tmm_enc(p_member_key, t), tmm_enc(p_sensor_key, t)) THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such sensor');
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT s.SensorLogID, s.Scan_ms, s.TMM_ID::bigint AS Scan_TMM_ID, s.SensorJSON AS jsonData
        FROM tmm_sensor_scans(v_me, tmm_enc(p_member_key, t), tmm_enc(p_sensor_key, t),
                              tmm_int(p_from_ms), tmm_int(p_to_ms)) s
        ORDER BY s.Scan_ms;
    RETURN NEXT rs_data;
END $$;

CREATE FUNCTION tmm_select_group_bmsensorlog_location_build148(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint,
    p_member_key bigint, p_sensor_key bigint, p_flags tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
BEGIN
    IF v_me < 0 THEN
        RETURN NEXT tmm_status(rs_out, v_me, tmm_auth_text(v_me));
        RETURN;
    END IF;
    IF NOT tmm_sensor_member_ok(v_me, tmm_enc(p_member_key, t), tmm_enc(p_sensor_key, t)) THEN
        RETURN NEXT tmm_status(rs_out, -3, 'No such sensor');
        RETURN;
    END IF;
    RETURN NEXT tmm_status(rs_out, 1, 'OK');
    OPEN rs_data FOR
        SELECT s.SensorLogID, s.Scan_ms, s.TMM_ID::bigint AS Scan_TMM_ID, s.SensorJSON AS jsonData,
               coalesce(s.LocTime_ms, s.Scan_ms) AS LocTime_ms,
               CASE s.LocationProvider WHEN 'network' THEN 1 WHEN 'gps' THEN 2 ELSE 0 END::bigint AS IntLocationProvider,
               s.Latitude, s.Longitude, s.Altitude, s.Accuracy, s.Bearing, s.Speed
        FROM tmm_sensor_scans(v_me, tmm_enc(p_member_key, t), tmm_enc(p_sensor_key, t), NULL, NULL) s
        ORDER BY s.Scan_ms;
    RETURN NEXT rs_data;
END $$;

-- Track log rows of a group's members as the app's LocationLog has them (LogID, LocTime_ms,
-- Latitude, ...), with the member (RegGroupMemberID); only of members whose consent bit 4
-- (location) is set.
CREATE FUNCTION tmm_track_rows(p_me integer, p_group_id bigint, p_tmm_id integer, p_from_ms bigint, p_last_only boolean)
RETURNS TABLE (LogID bigint, RegGroupID bigint, TMM_ID integer, RegGroupMemberID bigint,
               IntLocationProvider bigint, LocationProvider text, Latitude double precision,
               Longitude double precision, Altitude double precision, Accuracy double precision,
               Bearing double precision, Speed double precision, LocTime_ms bigint,
               LocTimeUTC text, PrivacyGroups text)
LANGUAGE sql STABLE AS $$
    SELECT l.LogID, m.RegGroupID, l.TMM_ID, m.RegGroupMemberID,
           CASE l.LocationProvider WHEN 'network' THEN 1 WHEN 'gps' THEN 2 ELSE 0 END::bigint,
           l.LocationProvider, l.Latitude, l.Longitude, l.Altitude, l.Accuracy, l.Bearing, l.Speed,
           l.LocTime_ms, l.LocTimeUTC, l.PrivacyGroups
    FROM l2_group_member m
    JOIN l2_tracklog l ON l.TMM_ID = m.TMM_ID
    WHERE m.RegGroupID = p_group_id AND m.deleted_ms IS NULL AND m.join_pending_ms IS NULL
      AND m.privacy_flags & 4 <> 0
      AND tmm_member_of(p_me, p_group_id) IS NOT NULL
      AND (p_tmm_id IS NULL OR l.TMM_ID = p_tmm_id)
      AND l.LocTime_ms >= coalesce(p_from_ms, 0)
      AND (NOT p_last_only OR l.LogID = (SELECT x.LogID FROM l2_tracklog x WHERE x.TMM_ID = l.TMM_ID
                                         ORDER BY x.LocTime_ms DESC, x.LogID DESC LIMIT 1))
$$;

-- LevDbSync.refreshTrackLogGroup: the last position of each member of a group since a UTC time.
CREATE FUNCTION tmm_select_last_public_tracklog_build147(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_id tmm_value, p_date_min tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_int(p_group_id);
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
        SELECT * FROM tmm_track_rows(v_me, v_group, NULL,
            (extract(epoch FROM (tmm_time(p_date_min) AT TIME ZONE 'UTC')) * 1000)::bigint, true)
        ORDER BY LogID;
    RETURN NEXT rs_data;
END $$;

-- LevDbSync.refreshTrackLogGroupPrivacy: the track of one member device (TMM_ID) of a group over
-- the last p_minutes minutes (0 = all).
CREATE FUNCTION tmm_select_grouptracklog_build148(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_device_key bigint, p_minutes tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
    v_minutes bigint := coalesce(tmm_int(p_minutes), 0);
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
        SELECT * FROM tmm_track_rows(v_me, v_group, tmm_enc(p_device_key, t)::integer,
            CASE WHEN v_minutes > 0 THEN tmm_getepochms() - v_minutes * 60000 END, false)
        ORDER BY LogID;
    RETURN NEXT rs_data;
END $$;

-- The same for a member's sensor (its BMsensorFullSensorID): the scans with their location.
CREATE FUNCTION tmm_select_grouptracklog_sensor_build148(rs_out refcursor, rs_data refcursor,
    k1 bigint, k2 bigint, k3 bigint, k4 bigint, k5 bigint, t bigint, p_group_key bigint,
    p_sensor_key bigint, p_minutes tmm_value)
RETURNS SETOF refcursor LANGUAGE plpgsql AS $$
DECLARE
    v_me integer := tmm_auth(k1, k2, k3, k4, k5, t);
    v_group bigint := tmm_enc(p_group_key, t);
    v_sensor bigint := tmm_enc(p_sensor_key, t);
    v_minutes bigint := coalesce(tmm_int(p_minutes), 0);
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
        SELECT s.SensorLogID AS LogID, v_group AS RegGroupID, s.TMM_ID, m.RegGroupMemberID,
               s.BMsensorFullSensorID, s.SensorJSON AS jsonData, s.LocationProvider, s.Latitude, s.Longitude,
               s.Altitude, s.Accuracy, s.Bearing, s.Speed, coalesce(s.LocTime_ms, s.Scan_ms) AS LocTime_ms
        FROM l2_bmsensorlog s
        JOIN l2_group_member m ON m.BMsensorFullSensorID = s.BMsensorFullSensorID
                              AND m.RegGroupID = v_group AND m.deleted_ms IS NULL
        WHERE s.BMsensorFullSensorID = v_sensor
          AND s.Scan_ms >= CASE WHEN v_minutes > 0 THEN tmm_getepochms() - v_minutes * 60000 ELSE 0 END
        ORDER BY s.SensorLogID;
    RETURN NEXT rs_data;
END $$;
