/*
 * Wraps the user mapper with create, update, delete and filtered, paged queries over user records.
 * The write methods build a User from the given fields and pass it to the mapper. If the mapper
 * throws, they print the inputs to stderr and return false. The paged queries call
 * PageHelper.startPage, then build a UserExample whose conditions are joined by AND, and wrap the
 * resulting list in a PageInfo that carries the totals. The plain pass-through methods at the end
 * let exceptions reach the caller.
 */
package com.calvaza.ch.sm.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.mapper.UserMapper;
import com.calvaza.ch.sm.po.User;
import com.calvaza.ch.sm.po.UserExample;
import com.calvaza.ch.sm.po.util.Lei;
import com.calvaza.ch.sm.utilities.TimeExchange;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserService {
	
	@Autowired
	private UserMapper userMapper;
	
	/**
	 * Success means only that insertSelective threw nothing, because its affected-row count is not
	 * checked. No id is set, and the stored creation stamp comes from TimeExchange.getTime().
	 */
	public boolean addUser(String cardNumber,String name,String college,String professor,String className,Integer type,Integer state) {
		Long stampCreate = System.currentTimeMillis();
		User user = new User();
		user.setCardNumber(cardNumber);
		user.setName(name);
		user.setCollege(college);
		user.setProfessor(professor);
		user.setClassname(className);
		user.setType(type);
		user.setState(state);
		user.setStampCreate(TimeExchange.getTime());
		try {
			userMapper.insertSelective(user);
		}catch(Exception e) {
			System.err.println("UserService: addUser: ");
			System.err.println("    >  cardNumber = " + cardNumber);
			System.err.println("    >        name = " + name);
			System.err.println("    >     college = " + college);
			System.err.println("    >   professor = " + professor);
			System.err.println("    >   className = " + className);
			System.err.println("    >        type = " + type);
			System.err.println("    >       state = " + state);
			System.err.println("    > stampCreate = " + stampCreate);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true whenever the delete call completes, even when no row had that id, because the
	 * row count is discarded. It returns false only on an exception.
	 */
	public boolean deleteUserById(Long id) {
		boolean result = false;
		try {
			userMapper.deleteByPrimaryKey(id);
			result = true;
		}catch(Exception e) {
			System.err.println("UserService: deleteUserById: ");
			System.err.println("    > error: delete user from database failed.");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Every argument goes into the selective update keyed by id, null ones included. In MyBatis
	 * Generator mappers a selective update skips null properties, so passing null keeps the stored
	 * column value, and the creation stamp is never changed here.
	 */
	public boolean updateUser(Long id,String cardNumber,String name,String college,String professor,String className,Integer type,Integer state) {
		User user = new User();
		user.setId(id);
		user.setCardNumber(cardNumber);
		user.setName(name);
		user.setCollege(college);
		user.setProfessor(professor);
		user.setClassname(className);
		user.setType(type);
		user.setState(state);
		try {
			userMapper.updateByPrimaryKeySelective(user);
		}catch(Exception e) {
			System.err.println("UserService: updateUser: ");
			System.err.println("    > cardNumber = " + cardNumber);
			System.err.println("    >       name = " + name);
			System.err.println("    >    college = " + college);
			System.err.println("    >  professor = " + professor);
			System.err.println("    >  className = " + className);
			System.err.println("    >       type = " + type);
			System.err.println("    >      state = " + state);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public PageInfo<User> getUserPageList(Integer pageSize,Integer pageCurrent,String key,String college,String nj,String professor,String className){ 
		List<User> users = null;
		// startPage must come right before the query, because PageHelper binds the page settings
		// to the current thread and applies them to the next select. Page numbers start at 1, so
		// page 2 with size 10 returns rows 11 to 20.
		PageHelper.startPage(pageCurrent, pageSize);
		try {
			UserExample example = new UserExample();
			UserExample.Criteria criteria = example.createCriteria();
			// Null and empty filters are both skipped. The key goes to andKeyLike as given, while
			// the other values are wrapped in % so they match anywhere; for example, college "sci"
			// becomes "%sci%".
			if(key!=null && !key.isEmpty()) {
				criteria.andKeyLike(key);
			}
			if(college!=null && !college.isEmpty()) {
				criteria.andCollegeLike("%"+college+"%");
			}
			if(nj!=null && !nj.isEmpty()) {
				criteria.andNjLike("%"+nj+"%");
			}
			if(professor!=null && !professor.isEmpty()) {
				criteria.andProfessorLike("%"+professor+"%");
			}
			if(className!=null && !className.isEmpty()) {
				criteria.andClassnameLike("%"+className+"%");
			}
			users = userMapper.selectByExample(example);
		}catch(Exception e) {
			System.err.println("UserService: getUserPageList: ");
			System.err.println("    > get user failed.");
			e.printStackTrace();
			// A failed query returns null rather than an empty PageInfo, so callers must check for
			// null.
			return null;
		}
		PageInfo<User> pageInfo = new PageInfo<User>(users);
		return pageInfo;
	}
	/**
	 * Uses the same filters and paging as getUserPageList, but the rows come from the mapper's
	 * selectGroupByExample.
	 */
	public PageInfo<User> getUserGPageList(Integer pageSize,Integer pageCurrent,String key,String college,String nj,String professor,String className){ 
		List<User> users = null;
		PageHelper.startPage(pageCurrent, pageSize);
		try {
			UserExample example = new UserExample();
			UserExample.Criteria criteria = example.createCriteria();
			if(key!=null && !key.isEmpty()) {
				criteria.andKeyLike(key);
			}
			if(college!=null && !college.isEmpty()) {
				criteria.andCollegeLike("%"+college+"%");
			}
			if(nj!=null && !nj.isEmpty()) {
				criteria.andNjLike("%"+nj+"%");
			}
			if(professor!=null && !professor.isEmpty()) {
				criteria.andProfessorLike("%"+professor+"%");
			}
			if(className!=null && !className.isEmpty()) {
				criteria.andClassnameLike("%"+className+"%");
			}
			users = userMapper.selectGroupByExample(example);
		}catch(Exception e) {
			System.err.println("UserService: getUserPageList: ");
			System.err.println("    > get user failed.");
			e.printStackTrace();
			return null;
		}
		PageInfo<User> pageInfo = new PageInfo<User>(users);
		return pageInfo;
	}

	/**
	 * These four pass the name straight to the matching mapper queries with no error handling, so
	 * exceptions propagate to the caller.
	 */
	public List<Lei> selectLeiByExample1(String name) {
		return userMapper.selectLeiByExample1(name);
	}
	public List<Lei> selectLeiByExample2(String name) {
		return userMapper.selectLeiByExample2(name);
	}
	public List<Lei> selectLeiByExample3(String name) {
		return userMapper.selectLeiByExample3(name);
	}
	public List<Lei> selectLeiByExample4(String name) {
		return userMapper.selectLeiByExample4(name);
	}
	
	/**
	 * Takes page first and limit second. Type and state are exact matches applied only when
	 * non-null; the five text filters are substring matches.
	 */
	public PageInfo<User> getUserPageListByParams(Integer page,Integer limit,String name,String cardNumber,String college,String professor,String className,Integer type,Integer state){		
		List<User> users = null;
		PageHelper.startPage(page, limit);
		
		try {			
			UserExample example = new UserExample();
			UserExample.Criteria criteria = example.createCriteria();
			if(name!=null && !name.isEmpty()) {
				criteria.andNameLike("%"+name+"%");
			}
			if(cardNumber!=null && !cardNumber.isEmpty()) {
				criteria.andCardNumberLike("%"+cardNumber+"%");
			}
			if(college!=null && !college.isEmpty()) {
				criteria.andCollegeLike("%"+college+"%");
			}
			if(professor!=null && !professor.isEmpty()) {
				criteria.andProfessorLike("%"+professor+"%");
			}
			if(className!=null && !className.isEmpty()) {
				criteria.andClassnameLike("%"+className+"%");
			}
			if(type!=null) {
				criteria.andTypeEqualTo(type);
			}
			if(state!=null) {
				criteria.andStateEqualTo(state);
			}
			users = userMapper.selectByExample(example);
		}catch(Exception e) {
			System.err.println("UserService: getUserPageListByParams: ");
			System.err.println("    > get users failed.");
			e.printStackTrace();
			return null;
		}
		
		// Prints the fetched rows as JSON to stdout. A serialization failure is swallowed so it
		// cannot block the returned PageInfo.
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			System.out.println("    > info = " + objectMapper.writeValueAsString(users));
		}catch(Exception e) {}
		
		PageInfo<User> pageInfo = new PageInfo<User>(users);
		return pageInfo;
	}

	/**
	 * No paging is started here, but a PageHelper.startPage still pending on this thread would
	 * apply to this select.
	 */
	public List<User> selectByExample(UserExample example) {
		return userMapper.selectByExample(example);
	}

	public int insertSelective(User record) {
		return userMapper.insertSelective(record);
	}

	public int updateByPrimaryKeySelective(User record) {
		return userMapper.updateByPrimaryKeySelective(record);
	}
	
}
