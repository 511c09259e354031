/*
 * Reads and writes entrance guard device rows through one mapper: an existence check by serial
 * number, inserts, selective updates, paged listings with optional filters, hard deletes, and
 * disables that set status to 0. The methods catch exceptions from their mapper calls, print to
 * standard error, and answer with -1, false or null instead of rethrowing. The addDevice overload
 * that takes an object returns that same instance, and addDeviceWithGroup in the group service
 * reads the new id from it.
 */
package com.calvaza.ch.sm.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.mapper.custom.DeviceEntranceGuardMapper;
import com.calvaza.ch.sm.po.DeviceEntranceGuard;
import com.calvaza.ch.sm.po.DeviceEntranceGuardExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 门禁设备
 *
 */
@Service("deviceService")
public class DeviceService {
	
	/**
	 * Mapper for the device table; every method here goes through it.
	 */
	@Autowired
	private DeviceEntranceGuardMapper deviceMapper;

	/**
	 * 通过序列号查设备是否存在
	 * @param serial
	 * @return 0: 设备不存在, 1: 序列号存在, -1: 查询失败.
	 */
	public int checkDeviceBySerial(String serial) {
		DeviceEntranceGuardExample example = new DeviceEntranceGuardExample();
		example.createCriteria().
						andSerialNumberEqualTo(serial);
		int count = 0;
		//查询数据库，判断是否有该序列号
		try {
			count = deviceMapper.selectByExample(example).size();
		} catch (Exception e) {
			System.err.println("DeviceService: checkDeviceBySerial: ");
			System.err.println("    > error: no serial or database abnormal.");
			System.err.println("    > name = " + serial);
			e.printStackTrace();
			return -1;
		}
		// The three-way result keeps a lookup failure apart from a miss: no match gives 0, any
		// number of matches gives 1, and a thrown exception gives -1, so two devices sharing a
		// serial still return 1.
		if(count == 0) {
			return 0;
		}
		return 1;
	}
	
	/**
	 * 添加一个设备
	 * @param serialNumber
	 * @param name
	 * @param stateOpen
	 * @param stateDevice
	 * @param manufacturer
	 * @param model
	 * @return true: 添加设备成功, false: 添加设备失败.
	 */
	public boolean addDevice(String serialNumber, String name, 
					 Integer stateOpen, Integer stateDevice, 
					 String manufacturer, String model,
					 Integer status, String ipAddress) {
		// The creation stamp is taken here in milliseconds since the epoch; the object overload
		// below leaves stamping to its caller.
		Long stampCreate = System.currentTimeMillis();
		//封装数据
		DeviceEntranceGuard device = new DeviceEntranceGuard();
		device.setSerialNumber(serialNumber);
		device.setName(name);
		//开门启动状态/权限状态设置
		device.setStateOpen(stateOpen);
		device.setStateDevice(stateDevice);
		//厂商设置
		device.setManufacturer(manufacturer);
		//型号设备
		device.setModel(model);
		device.setStampCreate(stampCreate);
		device.setStatus(status);
		device.setIpAddress(ipAddress);
		
		//添加设备
		try {
			// The selective insert leaves null arguments out of the statement, so those columns
			// take whatever the table supplies; this overload does not report the new id.
			deviceMapper.insertSelective(device);
		} catch (Exception e) {
			System.err.println("DeviceService: addDevice: ");
			System.err.println("    > serialNumber = " + serialNumber);
			System.err.println("    >         name = " + name);
			System.err.println("    >    stateOpen = " + stateOpen);
			System.err.println("    >  stateDevice = " + stateDevice);
			System.err.println("    > manufacturer = " + manufacturer);
			System.err.println("    >        model = " + model);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 更新数据
	 * @param serialNumber
	 * @param name
	 * @param stateOpen
	 * @param stateDevice
	 * @param manufacturer
	 * @param model
	 * @return true: 更新设备成功, false: 更新设备失败.
	 */
	public boolean updateDevice(Long id, String serialNumber, String name, 
			 Integer stateOpen, Integer stateDevice, 
			 String manufacturer, String model,
			 Integer status, String ipAddress) {
		//封装数据
		DeviceEntranceGuard device = new DeviceEntranceGuard();
		// The id picks the row; with the selective update below, any null argument leaves its
		// column unchanged, and the creation stamp is never touched because it is not set.
		device.setId(id);
		device.setSerialNumber(serialNumber);
		device.setName(name);
		//开门启动状态/权限状态设置
		device.setStateOpen(stateOpen);
		device.setStateDevice(stateDevice);
		//厂商设置
		device.setManufacturer(manufacturer);
		//型号设备
		device.setModel(model);
		device.setStatus(status);
		device.setIpAddress(ipAddress);
		
		//更新设备
		try {
			// Returns true when no exception occurs, even if no row had that id.
			deviceMapper.updateByPrimaryKeySelective(device);
		} catch (Exception e) {
			System.err.println("DeviceService: updateDevice: ");
			System.err.println("    > serialNumber = " + serialNumber);
			System.err.println("    >         name = " + name);
			System.err.println("    >    stateOpen = " + stateOpen);
			System.err.println("    >  stateDevice = " + stateDevice);
			System.err.println("    > manufacturer = " + manufacturer);
			System.err.println("    >        model = " + model);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 插入一条设备，返回带设备ID的设备
	 * @param device
	 * @return
	 */
	public DeviceEntranceGuard addDevice(DeviceEntranceGuard device) {
		//添加设备
		try {
			// The passed object is returned as it is after the insert, so any key the mapper
			// writes back is visible to the caller; on failure null is returned instead.
			deviceMapper.insertSelective(device);
		} catch (Exception e) {
			System.err.println("DeviceService: addDevice: ");
			e.printStackTrace();
			return null;
		}
		return device;
	}
	
	/**
	 * 获取所有设备
	 * @param pageSize
	 * @param pageCurrent
	 * @return
	 */
	public PageInfo<DeviceEntranceGuard> getDevicePageList(Integer pageSize, Integer pageCurrent) {
		// startPage below applies only to the next query on this thread; pages start at 1, so
		// pageCurrent 3 with pageSize 20 yields rows 41 to 60.
		List<DeviceEntranceGuard> devices = null;
		//设置分页信息
		PageHelper.startPage(pageCurrent, pageSize);
		//执行查询
		try {
			DeviceEntranceGuardExample deviceExample = new DeviceEntranceGuardExample();
			devices = deviceMapper.selectByExample(deviceExample);
		} catch (Exception e) {
			System.err.println("DeviceService: getDevicePageList: ");
			System.err.println("    > get device failed.");
			e.printStackTrace();
			return null;
		}
		PageInfo<DeviceEntranceGuard> pageInfo = new PageInfo<>(devices);
		return pageInfo;
	}
	
	/**
	 * 获取分页的所有设备
	 * @param page
	 * @param limit
	 * @param name
	 * @param serialNumber
	 * @param manufacturer
	 * @param model
	 * @param ipAddress
	 * @param stateOpen
	 * @param stateDevice
	 * @param status
	 * @return
	 */
	public PageInfo<DeviceEntranceGuard> getDevicePageListByParams
								(Integer page, Integer limit,
								 String name, String serialNumber,
								 String manufacturer, String ipAddress, String model,
								 Integer status, Integer stateOpen, Integer stateDevice) {
		List<DeviceEntranceGuard> devices = null;
		//设置分页信息
		PageHelper.startPage(page, limit);
		//执行查询
		try {
			DeviceEntranceGuardExample example = new DeviceEntranceGuardExample();
			// Filters are added only for non-empty strings and non-null integers, and all of them
			// are combined with AND; with no filters every device is paged.
			DeviceEntranceGuardExample.Criteria criteria = example.createCriteria();
			//按需加入过滤条件
			if(name != null && !name.isEmpty()) {
				// Name, serial number and IP address use substring matching, so name "gate"
				// becomes %gate% and matches "north gate 2"; manufacturer and model below must
				// match exactly.
				criteria.andNameLike("%" + name + "%");
			}
			if(serialNumber != null && !serialNumber.isEmpty()) {
				criteria.andSerialNumberLike("%" + serialNumber + "%");
			}
			if(manufacturer != null && !manufacturer.isEmpty()) {
				criteria.andManufacturerEqualTo(manufacturer);
			}
			if(ipAddress != null && !ipAddress.isEmpty()) {
				criteria.andIpAddressLike("%" + ipAddress + "%");
			}
			if(model != null && !model.isEmpty()) {
				criteria.andModelEqualTo(model);
			}
			if(status != null) {
				criteria.andStatusEqualTo(status);
			}
			if(stateOpen != null) {
				criteria.andStateOpenEqualTo(stateOpen);
			}
			if(stateDevice != null) {
				criteria.andStateDeviceEqualTo(stateDevice);
			}		
			devices = deviceMapper.selectByExample(example);
		} catch (Exception e) {
			System.err.println("DeviceService: getDevicePageListByParams: ");
			System.err.println("    > get devices failed.");
			e.printStackTrace();
			return null;
		}
		// The whole page is printed as JSON to standard output, and a serialization error is
		// ignored so the page is still returned.
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			System.out.println("    > info = " + objectMapper.writeValueAsString(devices));
		} catch (Exception e) {
			// 仅为调试输出，序列化失败时忽略
		}
		
		PageInfo<DeviceEntranceGuard> pageInfo = new PageInfo<>(devices);
		
		return pageInfo;
	}

	/**
	 * 获取所有设备
	 * @return
	 */
	public List<DeviceEntranceGuard> getDeviceList() {
		DeviceEntranceGuardExample deviceExample = new DeviceEntranceGuardExample();
		List<DeviceEntranceGuard> devices = null;
		try {
			devices =  deviceMapper.selectByExample(deviceExample);
			// An empty table counts as a failure, so null comes back both for no devices and for a
			// database error.
			if(devices == null || devices.size() == 0) {
				throw new Exception("no device in database.");
			}
		} catch (Exception e) {
			System.err.println("DeviceService: getDeviceList: ");
			System.err.println("    > error: select device from database failed.");
			e.printStackTrace();
			return null;
		}
		return devices;
	}
	
	/**
	 * 根据id删除一个设备，并返回相应的状态
	 * @param id
	 * @return true: 删除设备成功, false: 删除设备失败.
	 */
	public boolean deleteDeviceById(Long id) {
		boolean result = false;
		//从数据库删除设备
		try {
			// The affected-row count is ignored, so result becomes true once the delete runs
			// without an exception, even when no row had that id.
			deviceMapper.deleteByPrimaryKey(id);
			result = true;
		} catch (Exception e) {
			System.err.println("DeviceService: deleteGroupById: ");
			System.err.println("    > error: delete group from database failed.");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 根据序列号删除一个设备，并返回相应的状态
	 * @param serialNumber
	 * @return true: 删除设备成功, false: 删除设备失败.
	 */
	public boolean deleteDeviceBySerial(String serialNumber) {
		boolean result = false;
		//从数据库删除设备
		try {
			DeviceEntranceGuardExample deviceExample = new DeviceEntranceGuardExample();
			deviceExample.createCriteria().andSerialNumberEqualTo(serialNumber);
			// Every device with that serial number is deleted, not only the first.
			deviceMapper.deleteByExample(deviceExample);
			result = true;
		} catch (Exception e) {
			System.err.println("DeviceService: deleteDeviceBySerial: ");
			System.err.println("    > error: delete device from database failed.");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 使设备失效,根据id
	 * @param id
	 * @return true: 设备失效成功, false: 设备失效失败.
	 */
	public boolean disableDeviceById(Long id) {
		boolean result = false;
		//更新状态为0，失效状态
		try {
			DeviceEntranceGuardExample deviceExample = new DeviceEntranceGuardExample();
			// The row is chosen through an id criterion, and only status is written because the
			// selective update skips the null fields of the new record.
			deviceExample.createCriteria().andIdEqualTo(id);
			DeviceEntranceGuard device = new DeviceEntranceGuard();
			device.setStatus(0);
			deviceMapper.updateByExampleSelective(device, deviceExample);
			result = true;
		} catch (Exception e) {
			System.err.println("DeviceService: disableDeviceById: ");
			System.err.println("    > error: disable device from database failed.");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 使设备失效,根据序列号serialNumber
	 * @param serialNumber
	 * @return true: 设备失效成功, false: 设备失效失败.
	 */
	public boolean disableDeviceBySerial(String serialNumber) {
		boolean result = false;
		//更新状态为0，失效状态
		try {
			DeviceEntranceGuardExample deviceExample = new DeviceEntranceGuardExample();
			deviceExample.createCriteria().andSerialNumberEqualTo(serialNumber);
			DeviceEntranceGuard device = new DeviceEntranceGuard();
			device.setStatus(0);
			// All devices sharing the serial number are disabled together.
			deviceMapper.updateByExampleSelective(device, deviceExample);
			result = true;
		} catch (Exception e) {
			System.err.println("DeviceService: disableDeviceBySerial: ");
			System.err.println("    > error: disable device from database failed.");
			e.printStackTrace();
		}
		return result;
	}
	
}
