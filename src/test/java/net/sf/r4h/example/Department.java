/*
 * Maps a department row with a generated id, a name and the employees whose department refers to
 * it. toString returns the name, so lists of departments compare as text.
 */
package net.sf.r4h.example;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class Department {

    @Id
    @GeneratedValue
    private Long           id;
    private String         name;
    /**
     * mappedBy makes Employee.department the owning side, so adding only to this list writes no
     * link.
     */
    @OneToMany(mappedBy = "department")
    private List<Employee> employees = new ArrayList<Employee>();

    /**
     * Gives Hibernate a no-argument constructor to build loaded rows with.
     */
    protected Department() {
    }

    public Department(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Employee> getEmployees() {
        return employees;
    }

    @Override
    public String toString() {
        return name;
    }
}
