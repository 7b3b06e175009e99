package com.dataeye.sdk.client.util;

import com.dataeye.sdk.client.DCAgent;
import com.dataeye.sdk.client.http.DCHttpClient;
import com.dataeye.sdk.client.logger.Logger;
import com.dataeye.sdk.client.logger.Util;
import com.dataeye.sdk.proto.DCServerSync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class CachePool {
	private final Logger dataeyeLog = Logger.getLogger("dataeyelog");
	private final int SleepTime = 3;//SDK向服务器发送数据的时间间隔为3秒
	private final int HeartBeatTime = 60;//SDK向服务器发送心跳的时间间隔，回传服务器的基本信息
	private final int His_SleepTime = 60;//历史文件上传线程循环一次的时间间隔
	private final int Clear_SleepTime = 5;//历史文件清理时间间隔
	private String appid = "";
	private final String sdkVersion = "1010002";
	private String serverName = "";//区服名称
	private String serverIp = "";//区服IP
	private String osInfo = "";//区服的系统版本
	private String hisDir = "";//历史文件保存、重试上传目录
	private int maxHistoryFileCount = 1000;//最大保留历史文件的个数

	/**
	 * Holds up to one million pending records; add methods use offer, which drops a record without
	 * error once full.
	 */
	private final ArrayBlockingQueue<DCServerSync.DCMessage.DCSync> queue = new ArrayBlockingQueue<DCServerSync.DCMessage.DCSync>(1000000);
	private final ArrayBlockingQueue<DCServerSync.DCMessage.DCOSS> oss_queue = new ArrayBlockingQueue<DCServerSync.DCMessage.DCOSS>(10);
	private boolean isRunning = true;

	/**
	 * Returns false and starts no threads when the directory logDir/appid cannot be prepared.
	 * Trailing slashes are stripped first so "D:\\serversdk\\" and "D:\\serversdk" give the same
	 * directory.
	 */
	public boolean init(String serverName, String appid,String logFilePath,int maxHistoryFile){
		this.serverName = serverName;
		this.serverIp = getServerLocalIP();
		this.osInfo = getOSInfo();
		this.appid = appid;
		String logDir = logFilePath;
		//将路径最后的所有/去掉
		if(logDir != null) {
			logDir = logDir.replaceAll("[/]+$", "");//将路径 / 结尾去掉
			logDir = logDir.replaceAll("[\\\\]+$", "");//将路径 \ 结尾去掉
		}
		String hisFileDir = logDir + File.separator + appid;//历史文件目录为 日志目录/appid
		if(DCAgent.checkFileDir(hisFileDir)) {
			this.hisDir = hisFileDir;
			this.maxHistoryFileCount = maxHistoryFile;
			//启动数据上报线程
			new Thread(uploadThread).start();
			dataeyeLog.info(appid + " update thread start");
			
			//启动历史数据缓冲检查、上传线程
			new Thread(retryThread).start();
			dataeyeLog.info(appid + " retry thread start");

			//启动历史数据缓冲清理线程
			new Thread(clearThread).start();
			dataeyeLog.info(appid + " clear thread start");
			
			//启动心跳线程
			new Thread(heartBeatThread).start();
			dataeyeLog.info(appid + " heart beat thread start");
		}else {
			dataeyeLog.error(appid + " check cache pool his file error");
			return false;
		}
		return true;
	}
	
	public void stop(){
		// Threads notice this only at their next loop check, after finishing the current sleep of
		// up to 60 seconds.
		isRunning = false;
	}

	public void addUserInfo(DCServerSync.DCMessage.DCUserInfo dCUserInfo, DCServerSync.DCMessage.DCReg dcReg){
		queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
				setUserInfo(dCUserInfo).setDCReg(dcReg).build());
	}

	public void addOnline(DCServerSync.DCMessage.DCUserInfo dCUserInfo, DCServerSync.DCMessage.DCOnline online,DCServerSync.DCMessage.DCRoleInfo dcRoleInfo){
		if(dcRoleInfo!=null){
			queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
					setUserInfo(dCUserInfo).addDCOnline(online).setDCRoleInfo(dcRoleInfo).build());
		}else{
			queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
					setUserInfo(dCUserInfo).addDCOnline(online).build());
		}

	}

	public void addPay(DCServerSync.DCMessage.DCUserInfo dCUserInfo, DCServerSync.DCMessage.DCPay dCPay,DCServerSync.DCMessage.DCRoleInfo dcRoleInfo){
		if(dcRoleInfo!=null){
			queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
					setUserInfo(dCUserInfo).addDCPay(dCPay).setDCRoleInfo(dcRoleInfo).build());
		}else{
			queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
					setUserInfo(dCUserInfo).addDCPay(dCPay).build());
		}
	}

	public void addEvent(DCServerSync.DCMessage.DCUserInfo dCUserInfo, DCServerSync.DCMessage.DCEvent dCEvent,DCServerSync.DCMessage.DCRoleInfo dcRoleInfo){
		if(dcRoleInfo!=null){
			queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
					setUserInfo(dCUserInfo).addDCEvent(dCEvent).setDCRoleInfo(dcRoleInfo).build());
		}else{
			queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
					setUserInfo(dCUserInfo).addDCEvent(dCEvent).build());
		}
	}

	public void addEventList(DCServerSync.DCMessage.DCUserInfo dCUserInfo, List<DCServerSync.DCMessage.DCEvent> dCEventList,DCServerSync.DCMessage.DCRoleInfo dcRoleInfo){
		if(dcRoleInfo!=null){
			queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
					setUserInfo(dCUserInfo).addAllDCEvent(dCEventList).setDCRoleInfo(dcRoleInfo).build());
		}else{
			queue.offer(DCServerSync.DCMessage.DCSync.newBuilder().
					setUserInfo(dCUserInfo).addAllDCEvent(dCEventList).build());
		}
	}
	
	/**
	 * Joins with "|", e.g. "abc" and 2 give "abc|2".
	 */
	public String getKey(String accountId,int platform) {
		return accountId+"|"+platform;
	}
	
	public final Runnable uploadThread = new Runnable() {
		public void run() {
			while(isRunning) {
				upload(1000);
				try {
					// Over 1000 queued items means one drain left a backlog, so the loop uploads
					// again at once instead of sleeping.
					if(queue.size()>1000) {
						//不休眠, 继续上传
					}else {
						Thread.sleep(1000 * SleepTime);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	public final void upload(int maxItem) {
		try {
			//反馈回本次上传信息：成功 失败、 http耗时、 处理条数，处理字节数、失败异常信息
			long start = System.currentTimeMillis();
			boolean isSuccess = true;
			String failException = "";
			int itemCnt = 0;
			// Never updated, so reports always carry zero bytes.
			int totalBytes = 0;
			try {
				List<DCServerSync.DCMessage.DCSync> list = new ArrayList<>();
				if(maxItem>0){
					// Drains at most maxItem items; zero or a negative value drains the whole
					// queue in one batch.
					queue.drainTo(list, maxItem);
				}else {
					queue.drainTo(list);
				}
				if(list == null || list.isEmpty()) {
					return;//本次什么也不干，直接返回
				}
				itemCnt = list.size();
				List<DCServerSync.DCMessage.DCOSS> dcOSSList = new ArrayList<DCServerSync.DCMessage.DCOSS>();
				// Upload stats from earlier batches ride along with this batch; the stats queue
				// holds 10 and offer drops any beyond that.
				oss_queue.drainTo(dcOSSList, 10);
				DCServerSync.DCMessage.DCSyncList dcSyncList;
				if(dcOSSList.isEmpty()) {
					dcSyncList = DCServerSync.DCMessage.DCSyncList.newBuilder().addAllDCSyncList(list).
									setAppid(appid).
									setSdkVersion(sdkVersion).
									setServerName(serverName).
									setServerIp(serverIp).
									build();
				}else {
					dcSyncList = DCServerSync.DCMessage.DCSyncList.newBuilder().addAllDCSyncList(list).
									addAllDCOSS(dcOSSList).
									setAppid(appid).
									setSdkVersion(sdkVersion).
									setServerName(serverName).
									setServerIp(serverIp).
									build();
				}
				try{
					DCHttpClient.post(dcSyncList.toByteArray());
					//上传成功的日志打印到info
					dataeyeLog.info(appid + " update success,upload " + itemCnt + " records,cost " + (System.currentTimeMillis() - start) + "millseconds");
				}catch(Exception e){
					//http异常，记录历史文件
					isSuccess = false;
					failException = e.getMessage();
					e.printStackTrace();
					dataeyeLog.error(appid + " upload http error",e);
					// A failed post writes the whole batch, with any stats attached, to a history
					// file for the retry thread; those items are no longer in the queue.
					save(dcSyncList.toByteArray());
				}
			}catch(Throwable t) {
				//需要记录错误信息
				t.printStackTrace();
				isSuccess = false;
				failException = "other";
			}
			// Stats are recorded only when items were drained, so an empty poll produces no
			// report.
			if(itemCnt > 0) {
				long cost = System.currentTimeMillis() - start;
				DCServerSync.DCMessage.DCOSS dcOSS = DCServerSync.DCMessage.DCOSS.newBuilder().
						setCost(cost).
						setSucc(isSuccess?1:0).
						setFail(isSuccess?0:1).
						setException(failException).
						setTotalBytes(totalBytes).
						setItemCnt(itemCnt).
						build();
				oss_queue.offer(dcOSS);
			}
		}catch(Throwable t) {
			dataeyeLog.error(appid + " upload thread excpeiton" , t);
		}
	}

	public final Runnable retryThread = new Runnable() {
		public void run() {
			while(isRunning) {
				try {
					File hisFileDir = new File(hisDir);
					File [] fileSet = hisFileDir.listFiles();
					// Each file is one serialized batch written by save; it is deleted only after
					// a successful post and otherwise retried on the next 60-second pass.
					for(File file : fileSet) {
						long start = System.currentTimeMillis();
						BufferedInputStream bis = null;
						boolean isSuccess = false;
						String failException = "";
						int byteLength = 0;
						try{
							bis = new BufferedInputStream(new FileInputStream(file));
							// available() is used as the file length, so the whole file is read in
							// one call.
							byteLength = bis.available();
							byte data[] = new byte[byteLength];
							bis.read(data);
							DCHttpClient.post(data);
							isSuccess = true;
						}catch(Throwable t){
							dataeyeLog.error(appid + " [retryThread] excpeiton", t);
							failException = t.getMessage();
						}finally{
							if(isSuccess) {
								file.delete();//删除文件
								dataeyeLog.info(appid + " [retryThread] upload history file success,filename=" + file.getName());
							}else {
								long cost = System.currentTimeMillis() - start;
								DCServerSync.DCMessage.DCOSS dcOSS = DCServerSync.DCMessage.DCOSS.newBuilder().
										setCost(cost).
										setSucc(isSuccess?1:0).
										setFail(isSuccess?0:1).
										setException(failException).
										setTotalBytes(byteLength).
										setItemCnt(-1).
										build();
								oss_queue.offer(dcOSS);
							}

							if(bis != null) {
								try {
									bis.close();
								} catch(Throwable t) {
									dataeyeLog.error(appid + " [retryThread] upload history file ,close stream error", t);
								}
							}
						}
					}
				}catch(Throwable t) {
					dataeyeLog.error(appid + " [retryThread] retry　upload thread excpeiton" , t);
				}
				try {
					Thread.sleep(1000 * His_SleepTime);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public final Runnable clearThread = new Runnable() {
		public void run() {
			while(isRunning) {
				try {
					File hisFileDir = new File(hisDir);
					File [] fileSet = hisFileDir.listFiles();
					int length = fileSet.length;
					// Files are sorted oldest first only when over the limit; otherwise
					// needDelCount is zero or less and nothing is deleted.
					if(length > maxHistoryFileCount) {
						// 先按文件时间升序排序
						Arrays.sort(fileSet, new Comparator<File>(){
							@Override
							public int compare(File file1, File file2){
								long file1NameLong = Util.getFullDateInteval(file1.getName());
								long file2NameLong = Util.getFullDateInteval(file2.getName());
								// Never returns 0, so equal timestamps still get an order.
								return file1NameLong > file2NameLong?1:-1;
							}
						});
					}
					int needDelCount = length - maxHistoryFileCount;
					for(File file : fileSet) {
						if(needDelCount <= 0) {
							break;
						}
						try{
							file.delete();
							dataeyeLog.info(appid + " [clearThread] clear file=" + file.getName());
						}catch(Throwable t){
							dataeyeLog.error(appid + " [clearThread] clear error, file=" + file.getName(), t);
						}
						needDelCount--;
					}
				}catch(Throwable t) {
					dataeyeLog.error(appid + " [clearThread]  " + " error ", t);
				}
				try {
					Thread.sleep(1000 * Clear_SleepTime);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	public final Runnable heartBeatThread = new Runnable() {
		public void run() {
			//每分钟定时向DC发一次心跳，汇报自己的信息
			DCServerSync.DCMessage.DCStatus dcStatus = DCServerSync.DCMessage.DCStatus.newBuilder()
					.setAppid(appid)
					.setSdkVersion(sdkVersion)
					.setServerIp(serverIp)
					.setServerName(serverName)
					.setOsVersion(osInfo)
					.build();
			while(isRunning) {
				try {
					DCHttpClient.postHeartBeat(dcStatus.toByteArray());
				}catch(Throwable t) {
					dataeyeLog.error(appid + " heart beat error...");
				}
				try {
					Thread.sleep(1000 * HeartBeatTime);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private final void save(byte data[]) {
		BufferedOutputStream bos = null;
		try {
			//按照时间戳命名文件
			bos = new BufferedOutputStream(new FileOutputStream(hisDir + File.separator + Util.getDateAllInfo(System.currentTimeMillis())));
			bos.write(data);
			bos.flush();
		} catch(Exception e) {
			dataeyeLog.error(appid + " write history error", e);
		}finally{
			if(bos != null) {
				try {
					bos.close();
				} catch(IOException e) {
					dataeyeLog.error(appid + " close file output stream error", e);
				}
			}
		}
	}

	public String getOSInfo(){
		//操作系统的名字
		String osName = System.getProperty("os.name");
		//操作系统的架构
		String osArch = System.getProperty("os.arch");
		//操作系统的版本
		String osVersion = System.getProperty("os.version");
		return osName+" "+osArch+" "+osVersion;
	}
	
	public String getServerLocalIP(){
		List<NetworkInterface> netlist = new ArrayList<NetworkInterface>();
		try {
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface ni = netInterfaces.nextElement();
				if (ni.isLoopback()) {
					continue;
				}
				// Inserting at index 0 reverses the enumeration order, so interfaces listed last
				// are checked first.
				netlist.add(0, ni);
			}
			// Only the first non-loopback, non-IPv6 address of an interface decides the result:
			// private ranges starting 192., 172. or 10. are returned as is, anything else falls
			// back to the local host address.
			for (NetworkInterface list : netlist) {
				Enumeration<?> cardipaddress = list.getInetAddresses();
				while (cardipaddress.hasMoreElements()) {
					InetAddress ip = (InetAddress) cardipaddress.nextElement();
					if (ip.isLoopbackAddress()) {
						return InetAddress.getLocalHost().getHostAddress();
					} else if (ip.getHostAddress().equalsIgnoreCase("127.0.0.1") || (ip instanceof Inet6Address)) {
						continue;
					} else if (ip instanceof Inet4Address && (ip.getHostAddress().startsWith("192.")
							|| ip.getHostAddress().startsWith("172.") || ip.getHostAddress().startsWith("10."))) {
						return ip.getHostAddress();
					}else{
						return InetAddress.getLocalHost().getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			dataeyeLog.error("get server local ip error",e);
		}
		// Empty when no suitable address is found or lookup fails.
		return "";
	}
}
