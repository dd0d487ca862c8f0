-- MariaDB schema for the tables and procedures that the code's SQL names.
-- Load with: mariadb zentetec < schema.sql (scripts/db-setup does this).

-- Vehicle teams, with the company and region that the store procedure hands back.
CREATE TABLE vehicleTeam (
  VEHICLETEAM_NUM VARCHAR(32) NOT NULL PRIMARY KEY,
  NAME            VARCHAR(64),
  COMPANY_NUM     VARCHAR(32),
  REGION_NAME     VARCHAR(64),
  PROVINCE_NUM    VARCHAR(16),
  CITY_NUM        VARCHAR(16),
  COUNTY_NUM      VARCHAR(16)
) DEFAULT CHARSET = utf8mb4;

-- Current state of each vehicle. ISONLINE: 0 online, 1 offline.
CREATE TABLE VEHICLE_STATUS (
  VEHICLE_NUM     VARCHAR(32) NOT NULL PRIMARY KEY,
  VEHICLETEAM_NUM VARCHAR(32),
  LASTTIME        DATETIME,
  LONGITUDE       DOUBLE,
  LATITUDE        DOUBLE,
  SPEED           FLOAT,
  DIRECTION       SMALLINT,
  POSITION_DATE   DATETIME,
  ISONLINE        INT NOT NULL DEFAULT 1
) DEFAULT CHARSET = utf8mb4;

-- Terminal configuration: which vehicle a terminal sits in, its SIM, type and track interval (s).
CREATE TABLE term_conf (
  TERM_NUM       VARCHAR(32) NOT NULL PRIMARY KEY,
  VEHICLE_NUM    VARCHAR(32),
  SIM_NUM        VARCHAR(32),
  GPSTERM_TYPE   VARCHAR(32),
  TRACK_INTERVAL INT NOT NULL DEFAULT 0,
  KEY (VEHICLE_NUM)
) DEFAULT CHARSET = utf8mb4;

-- Monthly traffic per SIM; flow_month is 'yyyy-mm'.
CREATE TABLE Term_Flow_Count (
  sim_num    VARCHAR(32) NOT NULL,
  flow_month CHAR(7)     NOT NULL,
  flow_count BIGINT      NOT NULL DEFAULT 0,
  PRIMARY KEY (sim_num, flow_month)
) DEFAULT CHARSET = utf8mb4;

-- Mobile users: log-in for position queries and the SIMs that get alarms ('Y') and SMS ('Y').
CREATE TABLE auth (
  USERNAME    VARCHAR(32) NOT NULL PRIMARY KEY,
  PASSWORD    VARCHAR(64) NOT NULL,
  sim         VARCHAR(32),
  acceptAlarm CHAR(1) NOT NULL DEFAULT 'N',
  acceptMsg   CHAR(1) NOT NULL DEFAULT 'N'
) DEFAULT CHARSET = utf8mb4;

-- Template of the per-vehicle position tables vm_<vehicle number>:
-- CREATE TABLE IF NOT EXISTS vm_<num> LIKE vm_template
CREATE TABLE vm_template (
  LOC_DATE      DATETIME NOT NULL,
  LONGITUDE     DOUBLE,
  LATITUDE      DOUBLE,
  SPEED         FLOAT,
  DIRECTION     SMALLINT,
  MSGTYPE       VARCHAR(32),
  TEXT          VARCHAR(1024),
  POSITION_DATE DATETIME,
  KEY (LOC_DATE)
) DEFAULT CHARSET = utf8mb4;

-- Recorder data (command types 138, 139, 141).
CREATE TABLE Commu_VTDR_TiredDriving (
  ID             BIGINT AUTO_INCREMENT PRIMARY KEY,
  TERM_NUM       VARCHAR(32),
  DRIVER_ID      INT,
  DRIVER_LICENSE VARCHAR(32),
  START_TIME     VARCHAR(32),
  END_TIME       VARCHAR(32),
  STORE_TIME     DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE Commu_VTDR_SpeedData (
  ID         BIGINT AUTO_INCREMENT PRIMARY KEY,
  TERM_NUM   VARCHAR(32),
  SPEED_TIME DATETIME,
  AVG_SPEED  INT,
  STORE_TIME DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE Commu_VTDR_DoubtPnt (
  ID             BIGINT AUTO_INCREMENT PRIMARY KEY,
  TERM_NUM       VARCHAR(32),
  HAPPEN_TIME    DATETIME,
  SPEEDS         VARCHAR(255),
  BRAKES         VARCHAR(255),
  DRIVER_ID      VARCHAR(32),
  DRIVER_LICENSE VARCHAR(32),
  LONGITUDE      DOUBLE,
  LATITUDE       DOUBLE,
  STORE_TIME     DATETIME
) DEFAULT CHARSET = utf8mb4;

DELIMITER //

-- Stores one terminal message: finds the terminal's vehicle, writes the position into
-- vm_<vehicle> and, when newer, into VEHICLE_STATUS. Return code: 0 stored, 1 nothing to store
-- (no position), -1 no vehicle has this terminal.
CREATE PROCEDURE term_msg_store_v1_0(
  IN  p_term_num   VARCHAR(32),
  IN  p_gps_time   DATETIME,
  IN  p_longitude  DOUBLE,
  IN  p_latitude   DOUBLE,
  IN  p_speed      DOUBLE,
  IN  p_direction  SMALLINT,
  IN  p_data_type  VARCHAR(32),
  IN  p_msg        VARCHAR(1024),
  IN  p_offline    INT,
  IN  p_cost_fee   BOOLEAN,
  OUT o_vehicle_num  VARCHAR(32),
  OUT o_team_num     VARCHAR(32),
  OUT o_team_name    VARCHAR(64),
  OUT o_company_num  VARCHAR(32),
  OUT o_region_name  VARCHAR(64),
  OUT o_province_num VARCHAR(16),
  OUT o_city_num     VARCHAR(16),
  OUT o_county_num   VARCHAR(16),
  OUT o_flow_count   VARCHAR(32),
  OUT o_return_code  INT,
  OUT o_error_text   VARCHAR(255))
proc: BEGIN
  DECLARE v_sim VARCHAR(32);
  SET o_return_code = 0, o_error_text = NULL;

  SELECT v.VEHICLE_NUM, v.VEHICLETEAM_NUM, vt.NAME, vt.COMPANY_NUM, vt.REGION_NAME,
         vt.PROVINCE_NUM, vt.CITY_NUM, vt.COUNTY_NUM, tc.SIM_NUM
    INTO o_vehicle_num, o_team_num, o_team_name, o_company_num, o_region_name,
         o_province_num, o_city_num, o_county_num, v_sim
    FROM term_conf tc
    JOIN VEHICLE_STATUS v ON v.VEHICLE_NUM = tc.VEHICLE_NUM
    LEFT JOIN vehicleTeam vt ON vt.VEHICLETEAM_NUM = v.VEHICLETEAM_NUM
   WHERE tc.TERM_NUM = p_term_num
   LIMIT 1;

  IF o_vehicle_num IS NULL THEN
    SET o_return_code = -1, o_error_text = CONCAT('no vehicle for terminal ', IFNULL(p_term_num, ''));
    LEAVE proc;
  END IF;

  SELECT CAST(flow_count AS CHAR) INTO o_flow_count FROM Term_Flow_Count
   WHERE sim_num = v_sim AND flow_month = DATE_FORMAT(NOW(), '%Y-%m');

  IF p_longitude IS NULL OR p_latitude IS NULL OR p_longitude = 0 OR p_latitude = 0 THEN
    SET o_return_code = 1;
    LEAVE proc;
  END IF;

  SET @vm_sql = CONCAT('CREATE TABLE IF NOT EXISTS `vm_', o_vehicle_num, '` LIKE vm_template');
  PREPARE vm_stmt FROM @vm_sql;
  EXECUTE vm_stmt;
  DEALLOCATE PREPARE vm_stmt;

  SET @vm_sql = CONCAT('INSERT INTO `vm_', o_vehicle_num,
    '` (LOC_DATE, LONGITUDE, LATITUDE, SPEED, DIRECTION, MSGTYPE, TEXT, POSITION_DATE)',
    ' VALUES (?, ?, ?, ?, ?, ?, ?, NOW())');
  SET @p_time = p_gps_time, @p_lon = p_longitude, @p_lat = p_latitude, @p_speed = p_speed,
      @p_dir = p_direction, @p_type = p_data_type, @p_msg = p_msg;
  PREPARE vm_stmt FROM @vm_sql;
  EXECUTE vm_stmt USING @p_time, @p_lon, @p_lat, @p_speed, @p_dir, @p_type, @p_msg;
  DEALLOCATE PREPARE vm_stmt;

  UPDATE VEHICLE_STATUS
     SET LASTTIME = p_gps_time, LONGITUDE = p_longitude, LATITUDE = p_latitude,
         SPEED = p_speed, DIRECTION = p_direction, POSITION_DATE = NOW(), ISONLINE = p_offline
   WHERE VEHICLE_NUM = o_vehicle_num AND (LASTTIME IS NULL OR LASTTIME < p_gps_time);
END //

CREATE PROCEDURE p_Commu_VTDR_TiredDriving(
  IN p_term_num VARCHAR(32), IN p_driver_id INT, IN p_driver_license VARCHAR(32),
  IN p_start VARCHAR(32), IN p_end VARCHAR(32), IN p_store_time DATETIME)
BEGIN
  INSERT INTO Commu_VTDR_TiredDriving (TERM_NUM, DRIVER_ID, DRIVER_LICENSE, START_TIME, END_TIME, STORE_TIME)
  VALUES (p_term_num, p_driver_id, p_driver_license, p_start, p_end, p_store_time);
END //

CREATE PROCEDURE p_Commu_VTDR_SpeedData(
  IN p_term_num VARCHAR(32), IN p_speed_time DATETIME, IN p_store_time DATETIME, IN p_avg_speed INT)
BEGIN
  INSERT INTO Commu_VTDR_SpeedData (TERM_NUM, SPEED_TIME, AVG_SPEED, STORE_TIME)
  VALUES (p_term_num, p_speed_time, p_avg_speed, p_store_time);
END //

CREATE PROCEDURE p_Commu_VTDR_DoubtPnt(
  IN p_term_num VARCHAR(32), IN p_happen_time DATETIME, IN p_speeds VARCHAR(255),
  IN p_brakes VARCHAR(255), IN p_driver_id VARCHAR(32), IN p_driver_license VARCHAR(32),
  IN p_longitude DOUBLE, IN p_latitude DOUBLE, IN p_store_time DATETIME)
BEGIN
  INSERT INTO Commu_VTDR_DoubtPnt (TERM_NUM, HAPPEN_TIME, SPEEDS, BRAKES, DRIVER_ID, DRIVER_LICENSE,
                                   LONGITUDE, LATITUDE, STORE_TIME)
  VALUES (p_term_num, p_happen_time, p_speeds, p_brakes, p_driver_id, p_driver_license,
          p_longitude, p_latitude, p_store_time);
END //

DELIMITER ;
