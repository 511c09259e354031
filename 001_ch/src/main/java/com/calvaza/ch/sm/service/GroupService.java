/*
 * Spring service that creates, updates, lists, pages, deletes and disables group rows through the
 * injected GroupMapper, building a GroupExample for each query. Every method catches database
 * exceptions itself, prints the arguments and stack trace to standard error, and reports failure
 * through its return value (-1, false or null) rather than by throwing. Disabling writes status 0
 * while deleting removes rows, and checkGroupByName counts only status 1, so a disabled group's
 * name reads as free. Both paging methods call PageHelper.startPage right before their select, and
 * that select is the one that gets paged.
 */
package com.calvaza.ch.sm.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.calvaza.ch.sm.mapper.custom.GroupMapper;
import com.calvaza.ch.sm.po.Group;
import com.calvaza.ch.sm.po.GroupExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "groupService")
public class GroupService
{
    @Autowired
    private GroupMapper groupMapper;

    /**
     * 查询: 按名称
     */
    public int checkGroupByName(String name)
    {
        // Exact name match limited to status 1; the matching rows are fetched and counted in
        // memory, so two active groups named "A" give a count of 2 and a result of 1.
        GroupExample groupExample = new GroupExample();
        groupExample.createCriteria().andNameEqualTo(name).andStatusEqualTo(1);
        int count = 0;
        try
        {
            count = groupMapper.selectByExample(groupExample).size();
        }
        catch (Exception e)
        {
            System.err.println("GroupService: checkGroupByName: ");
            System.err.println("    > error: no name or database abnormal.");
            System.err.println("    > name = " + name);
            e.printStackTrace();
            // -1 lets callers tell a failed lookup apart from 0 (name free) and 1 (name taken).
            return -1;
        }

        // 如果检测名称已存在, 则返回1, 反之则0
        if (count == 0)
            return 0;
        else
            return 1;
    }

    /**
     * Builds a Group from the arguments with no id set and inserts it with insertSelective; true
     * only means no exception was raised, and false follows a logged failure.
     */
    public boolean addGroup(String name, String address, Integer type,
                            String comment, String gender, Integer status)
    {
        Group group = new Group();
        group.setName(name);
        group.setAddress(address);
        group.setType(type);
        group.setComment(comment);
        group.setGender(gender);
        group.setStatus(status);

        try
        {
            groupMapper.insertSelective(group);
        }
        catch (Exception e)
        {
            System.err.println("GroupService: addGroup: ");
            System.err.println("    >    name = " + name);
            System.err.println("    > address = " + address);
            System.err.println("    >    type = " + type);
            System.err.println("    > comment = " + comment);
            System.err.println("    >  status = " + status);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The row to change is found by its primary key id; true only means
     * updateByPrimaryKeySelective raised no exception, not that a row with that id existed.
     */
    public boolean updateGroup(Long id, String name,String address,
                               Integer type, String comment, String gender, Integer status)
    {
        Group group = new Group();
        group.setId(id);
        group.setName(name);
        group.setAddress(address);
        group.setType(type);
        group.setComment(comment);
        group.setGender(gender);
        group.setStatus(status);

        try
        {
            groupMapper.updateByPrimaryKeySelective(group);
        }
        catch (Exception e)
        {
            System.err.println("GroupService: updateGroup: ");
            System.err.println("    >      id = " + id);
            System.err.println("    >    name = " + name);
            System.err.println("    > address = " + address);
            System.err.println("    >    type = " + type);
            System.err.println("    > comment = " + comment);
            System.err.println("    >  status = " + status);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns one page of all groups, unfiltered; pageCurrent is the page number and pageSize the
     * rows per page, so pageSize 10 with pageCurrent 3 asks for rows 21 to 30.
     */
    public PageInfo<Group>
    getGroupPageList(Integer pageSize, Integer pageCurrent)
    {
        PageInfo<Group> pageInfo;

        List<Group> groups = null;
        // PageHelper pages the first query run on this thread after startPage, so no other query
        // may run between this call and the select below.
        PageHelper.startPage(pageCurrent, pageSize);

        try
        {
            GroupExample groupExample = new GroupExample();
            groups = groupMapper.selectByExample(groupExample);
        }
        catch (Exception e)
        {
            System.err.println("GroupService: getGroupPageList: ");
            System.err.println("    > get user admin failed.");
            e.printStackTrace();
            // A failed query gives null, not an empty page, so callers must check for null.
            return null;
        }

        // 包装分页插件对象, 内部包含返回的相关分页信息
        pageInfo = new PageInfo<>(groups);
        return pageInfo;
    }

    /**
     * Here page is the page number and limit the page size, passed to startPage in that order.
     */
    public PageInfo<Group>
    getGroupPageListByParams(Integer page,
                             Integer limit,
                             String name,
                             String address,
                             String comment,
                             String gender,
                             Integer type,
                             Integer status)
    {
        PageInfo<Group> pageInfo;

        List<Group> groups = null;
        PageHelper.startPage(page, limit);

        try
        {
            GroupExample example = new GroupExample();
            GroupExample.Criteria criteria = example.createCriteria();

            // Null and empty filters are skipped, and all added conditions are ANDed; name and
            // address become substring matches, so name "ab" gives LIKE '%ab%', while comment and
            // gender must match exactly.
            if (name != null && !name.isEmpty())
                criteria.andNameLike("%" + name + "%");
            if (address != null && !address.isEmpty())
                criteria.andAddressLike("%" + address + "%");
            if (comment != null && !comment.isEmpty())
                criteria.andCommentEqualTo(comment);
            if (gender != null && !gender.isEmpty())
                criteria.andGenderEqualTo(gender);
            // type and status filter only when non-null.
            if (type != null)
                criteria.andTypeEqualTo(type);
            if (status != null)
                criteria.andStatusEqualTo(status);
            groups = groupMapper.selectByExample(example);
        }
        catch (Exception e)
        {
            System.err.println("DeviceService: getGroupPageListByParams: ");
            System.err.println("    > get groups failed.");
            e.printStackTrace();
            return null;
        }

        // The result list is dumped as JSON to standard output; a serialization failure is
        // swallowed and does not change the returned page.
        ObjectMapper objectMapper = new ObjectMapper();
        try
        {
            System.out.println("    > info = " +
                    objectMapper.writeValueAsString(groups));
        }
        catch (Exception e)
        {

        }
        // 包装分页插件对象, 内部包含返回的相关分页信息
        pageInfo = new PageInfo<>(groups);
        return pageInfo;
    }

    /**
     * An empty table is raised as an exception inside the try, so it returns null just like a
     * failed query and callers cannot tell the two apart.
     */
    public List<Group> getGroupList()
    {
        GroupExample groupExample = new GroupExample();
        List<Group> groups = null;
        try
        {
            groups = groupMapper.selectByExample(groupExample);
            if (groups == null || groups.size() == 0)
                throw new Exception("no group in database.");
            return groups;
        }
        catch (Exception e)
        {
            System.err.println("GroupService: getGroupList: ");
            System.err.println("    > error: select from database failed.");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * result becomes true as soon as deleteByPrimaryKey returns without error, even if no row had
     * that id.
     */
    public boolean deleteGroupById(Long id)
    {
        boolean result = false;
        try
        {
            groupMapper.deleteByPrimaryKey(id);
            result = true;
        }
        catch (Exception e)
        {
            System.err.println("GroupService: deleteGroupById: ");
            System.err.println("    > error: delete group from database failed.");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes every row whose name equals name exactly, whatever its status.
     */
    public boolean deleteGroupByName(String name)
    {
        boolean result = false;
        try
        {
            GroupExample groupExample = new GroupExample();
            groupExample.createCriteria().andNameEqualTo(name);
            groupMapper.deleteByExample(groupExample);
            result = true;
        }
        catch (Exception e)
        {
            System.err.println("GroupService: deleteGroupByName: ");
            System.err.println("    > error: delete group from database failed.");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Soft delete: the Group carries only status 0, and updateByExampleSelective applies it to the
     * row matching id; the row stays but drops out of checkGroupByName, which counts status 1
     * only.
     */
    public boolean disableGroupById(Long id)
    {
        boolean result = false;
        try
        {
            GroupExample groupExample = new GroupExample();
            groupExample.createCriteria().andIdEqualTo(id);

            Group group = new Group();
            group.setStatus(0);
            groupMapper.updateByExampleSelective(group, groupExample);
            result = true;
        }
        catch (Exception e)
        {
            System.err.println("GroupService: disableGroupById: ");
            System.err.println("    > error: disable group from database failed.");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as disableGroupById but matched on exact name, so every group sharing that name is set
     * to status 0.
     */
    public boolean disableGroupByName(String name)
    {
        boolean result = false;
        try
        {
            GroupExample groupExample = new GroupExample();
            groupExample.createCriteria().andNameEqualTo(name);

            Group group = new Group();
            group.setStatus(0);

            groupMapper.updateByExampleSelective(group, groupExample);
            result = true;
        }
        catch (Exception e)
        {
            System.err.println("GroupService: disableGroupByName: ");
            System.err.println("    > error: disable group from database failed.");
            e.printStackTrace();
        }
        return result;
    }
}
