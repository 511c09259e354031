/*
 * Manages admin user rows through UserAdminMapper: lookup by name, paged or full listing, delete,
 * disable, insert and update. Disabling writes state 0 with a selective update, and insertion
 * writes state 1. Every method catches exceptions, prints a message to standard error and reports
 * failure through its return value. That value is null for queries, false for boolean operations
 * and a negative id for insertion.
 */
package com.calvaza.ch.sm.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.mapper.UserAdminMapper;
import com.calvaza.ch.sm.po.UserAdmin;
import com.calvaza.ch.sm.po.UserAdminExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("userAdminService")
public class UserAdminService {
	
	@Autowired
	private UserAdminMapper userAdminMapper;
	
	/**
	 * Matches name exactly and returns all matching rows; null is returned only when the query
	 * throws.
	 */
	public List<UserAdmin> selectUserAdminByName(String name){
		List<UserAdmin> userAdmins=null;
		try {
			UserAdminExample userAdminExample=new UserAdminExample();
			userAdminExample.createCriteria().andNameEqualTo(name);
			userAdmins=userAdminMapper.selectByExample(userAdminExample);
			return userAdmins;
		}
		catch(Exception e) {
			System.err.println("UserAdminService: get user admin failed.");
			return null;
		}
	}
	
	/**
	 * startPage(pageCurrent, pageSize) applies paging to the next mapper query on this thread,
	 * which is the unfiltered select below; page 3 with size 20 covers rows 41 to 60.
	 */
	public PageInfo<UserAdmin> getUserAdminPageList(Integer pageSize,Integer pageCurrent) {
		List<UserAdmin> userAdmins=null;
		PageHelper.startPage(pageCurrent, pageSize);
		try {
			UserAdminExample userAdminExample=new UserAdminExample();
			userAdmins=userAdminMapper.selectByExample(userAdminExample);
		}
		catch(Exception e) {
			System.err.println("UserAdminService: get user admin failed.");
			return null;
		}
		PageInfo<UserAdmin> pageInfo = new PageInfo<UserAdmin>(userAdmins);
		return pageInfo;
	}
	
	public List<UserAdmin> getUserAdminList() {
		List<UserAdmin> userAdmins=null;
		try {
			UserAdminExample userAdminExample=new UserAdminExample();
			userAdmins=userAdminMapper.selectByExample(userAdminExample);
			return userAdmins;
		}
		catch(Exception e) {
			System.err.println("UserAdminService: get user admin failed.");
			return null;
		}
	}
	
	/**
	 * Returns true whenever the delete does not throw, including when no row had that id, since
	 * the affected count is not checked.
	 */
	public boolean deleteUserById(Long id) {
		boolean result=false;
		try {
			userAdminMapper.deleteByPrimaryKey(id);
			result=true;
		}catch(Exception e) {
			System.err.println("UserAdminService: delete user admin by id failed.");
		}
		return result;
	}
	
	/**
	 * This String overload matches rows by name and writes the same state 0 as disableUserByName.
	 */
	public boolean disableUserById(String name) {
		boolean result=false;
		try {
			UserAdminExample userAdminExample=new UserAdminExample();
			userAdminExample.createCriteria().andNameEqualTo(name);
			UserAdmin userAdmin=new UserAdmin();
			userAdmin.setState(0);
			// The selective update writes only the non-null fields of userAdmin, so only state
			// changes, on every row whose name matches.
			userAdminMapper.updateByExampleSelective(userAdmin, userAdminExample);
			result=true;
		}catch(Exception e) {
			System.err.println("UserAdminService: disable user admin by name failed.");
		}
		return result;
	}
	
	public boolean deleteUserByName(String name) {
		boolean result=false;
		try {
			UserAdminExample userAdminExample=new UserAdminExample();
			userAdminExample.createCriteria().andNameEqualTo(name);
			userAdminMapper.deleteByExample(userAdminExample);
			result=true;
		}catch(Exception e) {
			System.err.println("UserAdminService: delete user admin by name failed.");
		}
		return result;
	}
	
	public boolean disableUserById(Long id) {
		boolean result=false;
		try {
			UserAdminExample userAdminExample=new UserAdminExample();
			userAdminExample.createCriteria().andIdEqualTo(id);
			UserAdmin userAdmin=new UserAdmin();
			userAdmin.setState(0);
			userAdminMapper.updateByExampleSelective(userAdmin, userAdminExample);
			result=true;
		}catch(Exception e) {
			System.err.println("UserAdminService: disable user admin by id failed.");
		}
		return result;
	}
	
	public boolean disableUserByName(String name) {
		boolean result=false;
		try {
			UserAdminExample userAdminExample=new UserAdminExample();
			userAdminExample.createCriteria().andNameEqualTo(name);
			UserAdmin userAdmin=new UserAdmin();
			userAdmin.setState(0);
			userAdminMapper.updateByExampleSelective(userAdmin, userAdminExample);
			result=true;
		}catch(Exception e) {
			System.err.println("UserAdminService: disable user admin by id failed.");
		}
		return result;
	}
	/**
	 * add admin user.
	 * @param name user name.
	 * @param nickname user alias.
	 * @param password password of user.
	 * @return added id, -1 user name is exist, -2 other failure.
	 */
	public Long addUserAdmin(String name,String nickname,String password) {
		// idRole is left null so the selective insert omits that column; state 1 is the
		// counterpart of the 0 written by the disable methods.
		UserAdmin record=new UserAdmin();
		record.setIdRole(null);
		record.setName(name);
		record.setNickname(nickname);
		record.setPassword(password);
		record.setState(1);
		Long id=null;
		try {
			userAdminMapper.insertSelective(record);
			// The id is read back from record after the insert, so it is whatever value the insert
			// left on that object.
			id=record.getId();
			return id;
		}catch(Exception e) {
			System.err.println("UserAdminService: addUserAdmin: ");
			System.err.println("    >      name = "+name);
			System.err.println("    >  nickname = "+nickname);
			// A duplicate is recognised only by the exception message containing the text
			// "Duplicate entry"; any other failure yields -2.
			if(e.getMessage().contains("Duplicate entry"))return -1L;
			return -2L;
		}
	}
	
	/**
	 * Updates the row whose primary key user carries, writing only user's non-null fields; returns
	 * false only if the update throws.
	 */
	public boolean updateUserAdmin(UserAdmin user) {
		boolean ret=true;
		try {
			userAdminMapper.updateByPrimaryKeySelective(user);
		}catch(Exception e) {
			ret=false;
			System.err.println("UserAdminService: updateUserAdmin:");
			System.err.println("    > "+e.getStackTrace());
		}
		return ret;
	}
}
