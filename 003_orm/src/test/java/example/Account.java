/*
 * Declares the example entity for table t_account: a non-null primary key id, a unique user name
 * of length 64, a balance with length 12 and scale 2, and a creation date. OrmExample reads these
 * annotations by reflection.
 */
package example;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.ibatis.annotations.orm.DateColumn;
import org.apache.ibatis.annotations.orm.DecimalColumn;
import org.apache.ibatis.annotations.orm.LongColumn;
import org.apache.ibatis.annotations.orm.StringColumn;
import org.apache.ibatis.annotations.orm.TableEntity;

/**
 * An entity of the example: each field carries the column it maps to.
 */
@TableEntity(name = "t_account", comments = "accounts")
public class Account {

	@LongColumn(name = "id", primaryKey = true, nullable = false)
	private Long id;

	@StringColumn(name = "user_name", length = 64, uniqueKey = true)
	private String userName;

	@DecimalColumn(name = "balance", length = 12, scale = 2)
	private BigDecimal balance;

	@DateColumn(name = "created_at")
	private Date createdAt;
}
