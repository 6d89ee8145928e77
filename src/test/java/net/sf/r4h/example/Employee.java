/*
 * Maps an employee row with a generated id, a name, an optional age and a many-to-one link to a
 * department. toString returns the name, so test results compare as text such as [Ann, bob].
 */
package net.sf.r4h.example;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Employee {

    @Id
    @GeneratedValue
    private Long       id;
    private String     name;
    /**
     * Integer rather than int, so that a missing age, as Carl has, is stored as null.
     */
    private Integer    age;
    @ManyToOne
    private Department department;

    protected Employee() {
    }

    public Employee(String name, Integer age, Department department) {
        this.name = name;
        this.age = age;
        this.department = department;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public Department getDepartment() {
        return department;
    }

    @Override
    public String toString() {
        return name;
    }
}
