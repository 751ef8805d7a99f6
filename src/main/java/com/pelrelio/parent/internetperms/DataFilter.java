/*
 * Holds one record with a name, a number, date and time strings, a tipoLlam int, a duracion string
 * and two ints (imgLogo and accion), and passes it between Android components as a Parcelable and
 * through Gson via the @Expose fields. getDateAsString and compareTo both turn fecha "dd-MM-yyyy"
 * and hora "HH:mm:ss" into a fixed-width "yyyyMMddHHmmss" string, whose plain string order is
 * chronological. getDateAsString slices characters by position, while compareTo parses with
 * SimpleDateFormat. As a result, natural ordering puts the earliest record first.
 */
package com.pelrelio.parent.internetperms;

import com.google.gson.annotations.Expose;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataFilter implements Parcelable, Comparable<DataFilter>
{
    @Expose
    private String    nombre;
    @Expose
    private String    numero;
    @Expose
    private String    fecha;             // Fecha
    @Expose
    private String    hora;              // Hora
    @Expose
    private int       tipoLlam;          // tipo de llamada
    @Expose
    private String    duracion;          // Duracion
    @Expose
    private int       imgLogo;
    @Expose
    private int       accion;

    // Constructor
    public DataFilter(String nombre, String numero, String fecha, String hora,
                      int tipoLlam, String duracion, int imgLogo, int accion)
    {
        setNombre(nombre);
        setNumero(numero);
        setFecha(fecha);
        setHora(hora);
        setTipoLlam(tipoLlam);
        setDuracion(duracion);
        setImgLogo(imgLogo);
        setAccion(accion);
    }

    public int getAccion()
    {
        return accion;
    }

    // fecha "dd-MM-yyyy" and hora "HH:mm:ss" as "yyyyMMddHHmmss"
    public String getDateAsString()
    {
        // Slices by fixed position: fecha characters 6–9 give the year, 3–4 the month and 0–1 the
        // day, and hora characters 0–1, 3–4 and 6–7 give hour, minute and second. fecha therefore
        // needs at least 10 characters and hora at least 8, or substring throws
        // StringIndexOutOfBoundsException.
        String dateFinal = String.format("%s%s%s%s%s%s",
                getFecha().substring(6,10), getFecha().substring(3,5), getFecha().substring(0,2),
                getHora().substring(0,2), getHora().substring(3,5), getHora().substring(6,8));

        return dateFinal;
    }

    public String getDuracion()
    {
        return duracion;
    }

    public String getFecha()
    {
        return fecha;
    }

    public String getHora()
    {
        return hora;
    }

    public int getImgLogo()
    {
        return imgLogo;
    }

    public String getNombre()
    {
        return nombre;
    }

    public String getNumero()
    {
        return numero;
    }

    public int getTipoLlam()
    {
        return tipoLlam;
    }

    public void setAccion(int accion)
    {
        this.accion = accion;
    }

    public void setDuracion(String duracion)
    {
        this.duracion = duracion;
    }

    public void setFecha(String fecha)
    {
        this.fecha = fecha;
    }

    public void setHora(String hora)
    {
        this.hora = hora;
    }

    public void setImgLogo(int imgLogo)
    {
        this.imgLogo = imgLogo;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public void setNumero(String numero)
    {
        this.numero = numero;
    }

    public void setTipoLlam(int tipoLlam)
    {
        this.tipoLlam = tipoLlam;
    }

    //--------------------------------------------------------------------------------------------- Parcelable
    protected DataFilter(Parcel in)
    {
        // Reads in the same order writeToParcel writes: nombre, numero, fecha, hora, tipoLlam,
        // duracion, imgLogo, accion.
        nombre = in.readString();
        numero = in.readString();
        fecha = in.readString();
        hora = in.readString();
        tipoLlam = in.readInt();
        duracion = in.readString();
        imgLogo = in.readInt();
        accion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes through the getters, in the exact order the Parcel constructor reads back.
        dest.writeString(getNombre());
        dest.writeString(getNumero());
        dest.writeString(getFecha());
        dest.writeString(getHora());
        dest.writeInt(getTipoLlam());
        dest.writeString(getDuracion());
        dest.writeInt(getImgLogo());
        dest.writeInt(getAccion());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<DataFilter> CREATOR = new Creator<DataFilter>()
    {
        @Override
        public DataFilter createFromParcel(Parcel in)
        {
            return new DataFilter(in);
        }

        @Override
        public DataFilter[] newArray(int size)
        {
            return new DataFilter[size];
        }
    };

    //---------------------------------------------------------------------------------Comparable
    @Override
    public int compareTo(DataFilter another)
    {
        // Joins date and time with " - " so the text matches the input pattern on the next line.
        String dateTime1 = getFecha()+" - "+getHora();
        // New SimpleDateFormat objects are created on each call; SimpleDateFormat is not
        // thread-safe, so a shared instance would need synchronization.
        DateFormat formatInput1 = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
        DateFormat formatOutput1 = new SimpleDateFormat("yyyyMMddHHmmss");
        // This is the fallback value. If parsing fails, the stack trace is printed and the current
        // time is used, so an unparseable record sorts as if it were made at the moment of
        // comparison.
        Date date1 = new Date();

        try
        {
            date1 = formatInput1.parse(dateTime1);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // Reformatting gives digit strings of equal length, so String.compareTo orders them by
        // time; for example, month "09" sorts before "10" because '0' < '1' at the first
        // character.
        String result1 = formatOutput1.format(date1);

        //---------------------------------------
        String dateTime2 = another.getFecha()+" - "+another.getHora();
        DateFormat formatInput2 = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
        DateFormat formatOutput2 = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date2 = new Date();

        try
        {
            date2 = formatInput2.parse(dateTime2);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // The other record goes through the same parse and format steps, and the final compareTo
        // is negative when this record is earlier, so an ascending sort lists the oldest first.
        String result2 = formatOutput2.format(date2);

        //---------------------------------------
        return result1.compareTo(result2);
    }

}
