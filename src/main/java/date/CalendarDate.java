package date;

import calendarutils.CurrentDate;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 日历日期类
 */
public class CalendarDate implements Serializable {
    public int year;
    public int month;
    public int day;

    /**
     * 无参数的构造函数,返回系统当前日期日历
     */
    public CalendarDate(){
        year = CurrentDate.getYear();
        month = CurrentDate.getMonth();
        day = CurrentDate.getDay();
    }

    /**
     * 返回指定日期日历,参数顺序是年/月/日
     * @param year 年
     * @param month  月
     * @param day 日
     */
    public CalendarDate(int year,int month,int day){
        if(month>12){
            year += 1;
            month = 1;
        }else if(month<1){
            year -= 1;
            month = 12;
        }
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * 为日历增加指定月份,返回新的日历
     * @param addMonths 正整数为增加月份,负数为减少月份
     * @return  新的日历时间
     */
    public CalendarDate addMonths(int addMonths){

        CalendarDate cd = new CalendarDate(year, month, day);

        int newMonth = month + addMonths;           //新的日历月

        if(addMonths > 0){
            if(newMonth > 12){
                int addYear = (newMonth-1) / 12;    //增加的年数
                cd.setYear(this.year + addYear);
                newMonth = newMonth % 12;
                if(newMonth == 0){
                    newMonth = 12;
                }
                cd.setMonth(newMonth);
            }else{
                cd.setYear(this.year);
                cd.setMonth(newMonth);
            }
        }else{
            if(newMonth == 0){
                cd.setYear(this.year -1);
                cd.setMonth(12);
            }else if(newMonth < 0){
                int addYear = newMonth / 12;    //增加的年数
                cd.setYear(this.year + addYear - 1);
                newMonth = (12-Math.abs(newMonth)%12);
                if(newMonth == 0){
                    newMonth = 12;
                }
                cd.setMonth(newMonth);
            }else{
                cd.setYear(this.year);
                if(newMonth == 0){
                    newMonth = 12;
                }
                cd.setMonth(newMonth);
            }
        }

        return cd;
    }

    /**
     * 为日历增加指定周,返回新的日历
     * @param addWeeks 正整数为增加周数,负数为减少周数
     * @return  新的日历时间
     */
    public CalendarDate addWeeks(int addWeeks){

        CalendarDate cd = new CalendarDate();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, this.year);
        calendar.set(Calendar.MONTH, this.month-1);
        calendar.set(Calendar.DAY_OF_MONTH, this.day);

        calendar.add(Calendar.DATE, addWeeks * 7);

        cd.setYear(calendar.get(Calendar.YEAR));
        cd.setMonth(calendar.get(Calendar.MONTH)+1);
        cd.setDay(calendar.get(Calendar.DAY_OF_MONTH));

        return cd;
    }


    // setters


    public void setDay(int day) {
        this.day = day;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public String toString() {
        return this.year+"-"+this.month+"-"+this.day;
    }
}
