/*
 * Exposes the treat time and the doctor, hospital and department IDs as strings through getters
 * only.
 */
package com.landavia.mobile.user.models;

public class Registration {
	private String treat_time;
	private String doctor_Id;
	private String hospital_Id;
	private String department_Id;
	public String getTreat_time() {
		return treat_time;
	}
	public String getDoctor_Id() {
		return doctor_Id;
	}
	public String getHospital_Id() {
		return hospital_Id;
	}
	public String getDepartment_Id() {
		return department_Id;
	}
	@Override
	public String toString() {
		// The text lists the three IDs but leaves out treat_time.
		return "Registration [doctor_Id=" + doctor_Id + ", hospital_Id="
				+ hospital_Id + ", department_Id=" + department_Id + "]";
	}
}
