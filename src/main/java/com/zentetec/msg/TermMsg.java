/*
 * Carries one terminal message through decoding: raw text, terminal number and type, GPS and
 * system time, position, speed and direction, validity, billing and online flags, vehicle, team,
 * company and region codes, a looked-up address and an optional picture. Most fields are public
 * and also have getters and setters that read and write the same field; commandType, address and
 * picture are private and reachable only through accessors, while isDelayed, isDecodeError and
 * addedItems have no accessors at all. Decoder's decode and getResponse both take it.
 */
package com.zentetec.msg;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Fields start as empty strings, 0, or true, so a fresh message holds null only in rawMsg,
 * dataType and picture.
 */
public class TermMsg implements Serializable
{
  /** 消息主体 */
  public String rawMsg = null;

  /** 曾经尝试过解析的服务器名字连接集合 */
  public String connName = "";

  /** 终端号或包含终端号所在报文内的其他信息 */
  public String termNum = "";

  /** 通过终端号确定的终端类型 */
  public String termType = "";

  /** 接收到的GPS时间 */
  public String gpsTime = "";

  /** 接收数据的系统时间 */
  public String sysTime = "";

  /** 接收到的经度值 */
  public double longitude = 0.0;

  /** 接收到的纬度值 */
  public double latitude = 0.0;

  /** 车速km/h */
  public float speed = 0.0f;

  /** 方向，范围是0-360度 */
  public int direction = 0;

  /** 接收到的数据：定位消息等解析后用于发送jms的有效数据 */
  public String msg = "";

  /** 数据类型 */
  public String dataType = null;

  /*** 有效状态 */
  public boolean isValid = true;

  /*** 是否计费 */
  public boolean costFee = true;

  /** 当前数据是否在系统数据中找到其终端符合 */
  public boolean inPool = true;

  /** 车牌号 */
  public String vehicleNum = "";

  /** 所在车队的内码 */
  public String vehicleTeamNum = "";

  /** 所在车队的名称 */
  public String vehicleTeamName = "";

  /** 所在公司的内码 */
  public String vehicleCompanyNum = "";

  /** 区域名称，与 termMSg 中 address 的区别在于这个是用户输入的地址名称 */
  public String regionName = "";

  /** 省份代码关联表 region 中的主码需要两个层级的外码来找到此终端现在所在的省代码 */
  public String provinceNum = "";

  /** 城市代码关联表 region 中的主码需要两个层级的外码来找到此终端现在所在的省代码 */
  public String cityNum = "";

  /** 区县代码关联表 region 中的主码需要两个层级的外码来找到此终端现在所在的省代码 */
  public String countyNum = "";

  /** 流量汇集节点 */
  public String flowCount = "";

  /** 是否在线 */
  public boolean isOnLine = true;

  /** 上一条数据与此条数据时间相差超过1分钟 */
  public boolean isDelayed = false;

  /** 解析错误 */
  public boolean isDecodeError = false;

  /** att代表通讯方式：db（拨号或无线矩阵）、cdb（无线扩展）、net（有线交换） */
  public HashMap addedItems = new HashMap();

  /** 费用代码 */
  // 0 是调度指挥或传输报文
  // 1 是定位和其他
  // 2 是调度报、 调度打印包
  // 3 是电子地图和电纸
  // 4 是语音
  private int commandType;

  /** 根据经度纬度反查的地址 */
  private String address = "";

  /** 二进制图片文件 */
  private byte[] picture = null;

  /**
   * address starts as an empty string, not null, until setAddress is called.
   */
  public String getAddress()
  {
    return address;
  }

  public void setAddress(String address)
  {
    this.address = address;
  }

  public String getCityNum()
  {
    return cityNum;
  }

  public void setCityNum(String cityNum)
  {
    this.cityNum = cityNum;
  }

  /**
   * commandType is 0 until set; the field's notes list fee codes 0 to 4, and the setter stores any
   * int without checking that range.
   */
  public int getCommandType()
  {
    return this.commandType;
  }

  public void setCommandType(int commandType)
  {
    this.commandType = commandType;
  }

  public String getConnName()
  {
    return this.connName;
  }

  public void setConnName(String connName)
  {
    this.connName = connName;
  }

  public boolean isCostFee()
  {
    return costFee;
  }

  public void setCostFee(boolean costFee)
  {
    this.costFee = costFee;
  }

  public String getCountyNum()
  {
    return countyNum;
  }

  public void setCountyNum(String countyNum)
  {
    this.countyNum = countyNum;
  }

  /**
   * dataType is null until set, unlike the string fields that start empty.
   */
  public String getDataType()
  {
    return this.dataType;
  }

  public void setDataType(String dataType)
  {
    this.dataType = dataType;
  }

  public String getTermNum()
  {
    return this.termNum;
  }

  public void setTermNum(String termNum)
  {
    this.termNum = termNum;
  }

  /**
   * direction is stored as given; the 0 to 360 range in the field's note is not enforced here.
   */
  public int getDirection()
  {
    return direction;
  }

  public void setDirection(int direction)
  {
    this.direction = direction;
  }

  public String getFlowCount()
  {
    return flowCount;
  }

  public void setFlowCount(String flowCount)
  {
    this.flowCount = flowCount;
  }

  public String getGpsTime()
  {
    return gpsTime;
  }

  public void setGpsTime(String gpsTime)
  {
    this.gpsTime = gpsTime;
  }

  /**
   * inPool defaults to true, so a message counts as matched to a known terminal until set false.
   */
  public boolean isInPool()
  {
    return this.inPool;
  }

  public void setInPool(boolean inPool)
  {
    this.inPool = inPool;
  }

  /**
   * Accessor names drop the field's "is" prefix: field isOnLine, methods isOnLine and setOnLine.
   */
  public boolean isOnLine()
  {
    return isOnLine;
  }

  public void setOnLine(boolean isOnLine)
  {
    this.isOnLine = isOnLine;
  }

  /**
   * Same naming pattern as isOnLine: field isValid, methods isValid and setValid; it defaults to
   * true.
   */
  public boolean isValid()
  {
    return isValid;
  }

  public void setValid(boolean isValid)
  {
    this.isValid = isValid;
  }

  /**
   * Latitude and longitude default to 0.0 until set.
   */
  public double getLatitude()
  {
    return latitude;
  }

  public void setLatitude(double latitude)
  {
    this.latitude = latitude;
  }

  public double getLongitude()
  {
    return longitude;
  }

  public void setLongitude(double longitude)
  {
    this.longitude = longitude;
  }

  public String getMsg()
  {
    return msg;
  }

  public void setMsg(String msg)
  {
    this.msg = msg;
  }

  /**
   * Returns the stored array itself, not a copy, so changes by the caller show in this message;
   * setPicture likewise keeps the caller's array.
   */
  public byte[] getPicture()
  {
    return picture;
  }

  public void setPicture(byte[] picture)
  {
    this.picture = picture;
  }

  public String getProvinceNum()
  {
    return provinceNum;
  }

  public void setProvinceNum(String provinceNum)
  {
    this.provinceNum = provinceNum;
  }

  public String getRegionName()
  {
    return regionName;
  }

  public void setRegionName(String regionName)
  {
    this.regionName = regionName;
  }

  /**
   * Speed is in km/h as a float, default 0.0f.
   */
  public float getSpeed()
  {
    return speed;
  }

  public void setSpeed(float speed)
  {
    this.speed = speed;
  }

  public String getSysTime()
  {
    return sysTime;
  }

  public void setSysTime(String sysTime)
  {
    this.sysTime = sysTime;
  }

  public String getTermType()
  {
    return this.termType;
  }

  public void setTermType(String termType)
  {
    this.termType = termType;
  }

  public String getVehicleCompanyNum()
  {
    return vehicleCompanyNum;
  }

  public void setVehicleCompanyNum(String vehicleCompanyNum)
  {
    this.vehicleCompanyNum = vehicleCompanyNum;
  }

  public String getVehicleNum()
  {
    return vehicleNum;
  }

  public void setVehicleNum(String vehicleNum)
  {
    this.vehicleNum = vehicleNum;
  }

  public String getVehicleTeamName()
  {
    return vehicleTeamName;
  }

  public void setVehicleTeamName(String vehicleTeamName)
  {
    this.vehicleTeamName = vehicleTeamName;
  }

  public String getVehicleTeamNum()
  {
    return vehicleTeamNum;
  }

  public void setVehicleTeamNum(String vehicleTeamNum)
  {
    this.vehicleTeamNum = vehicleTeamNum;
  }

  /**
   * rawMsg is null until set.
   */
  public String getRawMsg()
  {
    return rawMsg;
  }

  public void setRawMsg(String rawMsg)
  {
    this.rawMsg = rawMsg;
  }

  /**
   * Lists only termNum, termType, isValid, latitude, longitude, gpsTime, msg and isDecodeError;
   * rawMsg, picture, address and the rest are left out. ToStringBuilder's default style gives the
   * class name and identity hash followed by name=value pairs in brackets, for example
   * TermMsg@1b6d3586[termNum=...,termType=...,isValid=true,...].
   */
  @Override
  public String toString()
  {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("termNum", this.termNum);
    builder.append("termType", this.termType);
    builder.append("isValid", this.isValid);
    builder.append("latitude", this.latitude);
    builder.append("longitude", this.longitude);
    builder.append("gpsTime", this.gpsTime);
    builder.append("msg", this.msg);
    builder.append("isDecodeError", this.isDecodeError);
    return builder.toString();
  }
}
