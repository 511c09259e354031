package com.calvaza.ch.sm.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.mapper.UserGroupMapper;
import com.calvaza.ch.sm.mapper.custom.GroupCustomMapper;
import com.calvaza.ch.sm.mapper.custom.UserGroupCustomMapper;
import com.calvaza.ch.sm.po.User;
import com.calvaza.ch.sm.po.UserExample;
import com.calvaza.ch.sm.po.UserGroup;
import com.calvaza.ch.sm.po.UserGroupExample;
import com.calvaza.ch.sm.po.custom.GroupCustom;
import com.calvaza.ch.sm.po.custom.UserGroupCustom;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Links users to groups. Mutators report failure as false, or ignore it in the list forms, and
 * never throw.
 */
@Service
public class UserGroupService {
	@Autowired
	private UserGroupMapper userGroupMapper;
	@Autowired
	private GroupCustomMapper groupCustomMapper;
	@Autowired
	private UserGroupCustomMapper userGroupCustomMapper;
	
	/**
	 * add user group.
	 * @param idUser user id.
	 * @param idGroup group id.
	 * @param status status,0: disabled, 1: enabled.
	 */
	public boolean addUserGroup(Long idUser,Long idGroup,Integer status) {
		// Null ids return false before any insert. A null status is left out by insertSelective,
		// so the column keeps its default.
		if(idUser==null || idGroup==null)return false;
		UserGroup userGroup=new UserGroup();
		userGroup.setIdUser(idUser);
		userGroup.setIdGroup(idGroup);
		userGroup.setStatus(status);
		try {
			int count=userGroupMapper.insertSelective(userGroup);
			// Zero inserted rows are thrown into the same catch, so the caller sees false as for
			// any other failure.
			if(count==0)throw new Exception("insert 0 user group.");
			return true;
		}catch(Exception e) {
			System.err.println("UserGroupService: addUserGroup: ");
			System.err.println("    > insert user group failed.");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * add user groups.
	 * @param idUser user id.
	 * @param idGroups group ids. (list)
	 */
	public void addUserGroupList(Long idUser,List<Long> idGroups) {
		// Every link is added with status 1 (enabled). Each failure is logged, not returned, and
		// the loop continues.
		if(idUser==null || idGroups==null)return;
		for(Long idGroup:idGroups) {
			addUserGroup(idUser,idGroup,1);
		}
	}
	
	/**
	 * add users to group.
	 * @param idUsers user ids. (list)
	 * @param idGroup group id.
	 */
	public void addUserListGroup(List<Long> idUsers,Long idGroup) {
		// Same as addUserGroupList with the roles swapped. Each user is linked with status 1 and
		// failures are not returned.
		if(idUsers==null || idGroup==null)return;
		for(Long idUser:idUsers) {
			addUserGroup(idUser,idGroup,1);
		}
	}
	
	/**
	 * delete user group by id.
	 * @param id user group id.
	 */
	public boolean deleteUserGroupById(Long id) {
		// Returns true even when no row had that id.
		try {
			userGroupMapper.deleteByPrimaryKey(id);
			return true;
		}catch(Exception e) {
			System.err.println("UserGroupService: deleteUserGroupById: ");
			System.err.println("    > delete user group by id failed.");
			System.err.println("    > id = "+id);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * delete use group by user id and group id.
	 * @param idUser user id.
	 * @param idGroup group id.
	 */
	public boolean deleteUserGroupByUG(Long idUser,Long idGroup) {
		// Deletes every row linking this user and group, so duplicate links are removed together.
		if(idGroup==null || idUser==null)return false;
		UserGroupExample userGroupExample=new UserGroupExample();
		userGroupExample.createCriteria().andIdUserEqualTo(idUser).andIdGroupEqualTo(idGroup);
		try {
			userGroupMapper.deleteByExample(userGroupExample);
			return true;
		}catch(Exception e) {
			System.err.println("UserGroupService: deleteUserGroupByUG: ");
			System.err.println("    > delete user group by user_id and group_id failed.");
			System.err.println("    >  idUser = "+idUser);
			System.err.println("    > idGroup = "+idGroup);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * delete user groups. 
	 * @param idUser user id.
	 * @param idGroups group ids. (list)
	 */
	public void deleteUserGroupList(Long idUser,List<Long>idGroups) {
		if(idUser==null || idGroups==null)return;
		// The result of each delete is discarded, so the caller cannot tell which ones failed.
		for(Long idGroup:idGroups)deleteUserGroupByUG(idUser, idGroup);
	}
	
	/**
	 * disable user group by id.
	 * @param id user group id.
	 */
	public boolean disableUserGroupById(Long id) {
		// Only status is non-null, so the selective update changes that column alone.
		UserGroup userGroup=new UserGroup();
		userGroup.setId(id);
		userGroup.setStatus(0);
		try {
			userGroupMapper.updateByPrimaryKeySelective(userGroup);
			return true;
		}catch(Exception e) {
			System.err.println("UserGroupService: disableUserGroupById: ");
			System.err.println("    > disable user group by id failed.");
			System.err.println("    > id = "+id);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * disable user group by user id and group id.
	 * @param idUser user id.
	 * @param idGroup group id.
	 */
	public boolean disableUserGroupByUG(Long idUser,Long idGroup) {
		if(idGroup==null || idUser==null)return false;
		UserGroupExample userGroupExample=new UserGroupExample();
		userGroupExample.createCriteria().andIdUserEqualTo(idUser).andIdGroupEqualTo(idGroup);
		UserGroup userGroup=new UserGroup();
		// Sets status 0 on every row matching both ids.
		userGroup.setStatus(0);
		try {
			userGroupMapper.updateByExampleSelective(userGroup, userGroupExample);
			return true;
		}catch(Exception e) {
			System.err.println("UserGroupService: disableUserGroupByUG: ");
			System.err.println("    > disable user group by user_id and group_id failed.");
			System.err.println("    >  idUser = "+idUser);
			System.err.println("    > idGroup = "+idGroup);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * get user list by group id.
	 * @param idGroup group id.
	 */
	public List<User> getUserByGroupId(Long idGroup){
		// A null group id returns null, the same value a failed query returns.
		if(idGroup==null)return null;
		List<User> users=null;
		try {
			users=groupCustomMapper.selectUserByGroupId(idGroup);
			return users;
		}catch(Exception e) {
			System.err.println("UserGroupService: getUserByGroupId: ");
			System.err.println("    > idGroup = "+idGroup);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * show user groups by page.
	 * @param pageSize page size.
	 * @param pageCurrent current page.
	 */
	public PageInfo<UserGroupCustom> getUserGroupPageList(Integer pageSize,Integer pageCurrent) {
		System.err.println("UserGroupService: getUserGroupPageList: ");
		List<UserGroupCustom> userGroups=null;
		// PageHelper pages only the next query on this thread, and takes (page number, page size).
		PageHelper.startPage(pageCurrent, pageSize);
		try {
			UserExample userExample=new UserExample();
			userGroups=userGroupCustomMapper.selectUserGroup(userExample);
		}
		catch(Exception e) {
			System.err.println("UserGroupService: getUserGroupPageList: ");
			System.err.println("    > get user group failed.");
			e.printStackTrace();
			return null;
		}
		PageInfo<UserGroupCustom> pageInfo = new PageInfo<UserGroupCustom>(userGroups);
		return pageInfo;
	}
	
	/**
	 * get user's group infos.
	 * @param userId user id.
	 */
	public List<GroupCustom> getUserGroupById(Long userId){
		// userId is passed to the mapper unchecked. Returns null when the query throws.
		List<GroupCustom> userGroups=null;
		try {
			userGroups=userGroupCustomMapper.selectUserGroupById(userId);
			return userGroups;
		}
		catch(Exception e) {
			System.err.println("UserGroupService: getUserGroupById: ");
			System.err.println("    > get user group failed.");
			e.printStackTrace();
			return null;
		}
	}
}
